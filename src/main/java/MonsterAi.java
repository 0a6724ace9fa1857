/*
 * Runs the monsters and breakable props kept in this sprite list. Each update, onUpdate wakes a
 * dormant monster once it is in the set area or on screen. It then tries, in order, reacting to
 * the player's attack (tryEngage), stepping its attack cycle (advanceState) and walking toward the
 * player (chaseTarget), then tests its own attack box against the player (tryAttackUnit) and
 * slides it through the tile map (moveAlongPath, resolveMovement). Per-slot numbers live in
 * CellGrid layer 1 data: cell 0 is health, 2 attack, 3 defence, 4 experience, 5 the attack phase
 * and 6 a countdown, while the player's cells are layer 3, slot 0. onRelease moves a slot on to
 * its next state, and effects and projectiles go into the game's effects list through a ring
 * cursor.
 */
import app.image.SpriteList;
import app.image.TileMap;

/**
 * Slot codes 1, 2, 3, 4, 6 and 7 are monsters that get the full AI, code 5 is a breakable prop,
 * and a slot with any other code only gets advance each update.
 */
public class MonsterAi extends SpriteList {

	public MonsterAi(boolean multiLayer,MainCanvas game) {
		super(multiLayer);
		this.game=game;
	}

	/**
	 * Monster slots are handed to updateState. A prop in hit action 13 returns to standing action
	 * 12, and a prop in a drop action (16 and up, set by chooseDrop) spawns its item and is
	 * hidden.
	 */
	public void onRelease(int slot) {
		short type=this.getCode(slot);
		if(type==1||
			type==2||
			type==3||
			type==4||
			type==6||
			type==7) {
			this.updateState(slot);
		} else if(type==5) {
			if(this.getAction(slot)==13) {
				this.refresh(slot,12,0);
			} else if(this.getAction(slot)>=16) {
				// Cell 0 no longer holds health here, because chooseDrop overwrote it with the
				// item id. The value passed just before the id is the drop action minus 16: for
				// example, item 9 was shown with action 21 and spawns with 5.
				int item=CellGrid.getCellData(1,slot,0);
				if(item==0||item==1) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)0,
							(short)item);
				} else if(item==2||item==3) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)1,
							(short)item);
				} else if(item==4||item==6) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)2,
							(short)item);
				} else if(item==5||item==7) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)3,
							(short)item);
				} else if(item==8) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)4,
							(short)item);
				} else if(item==9) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)5,
							(short)item);
				} else if(item==10) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)6,
							(short)item);
				} else if(item==11) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)7,
							(short)item);
				} else if(item==12) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)8,
							(short)item);
				} else if(item==13) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)9,
							(short)item);
				} else if(item==14) {
					this.game.items.allocateSlot(
							this.getPosX(slot),
							this.getPosY(slot),
							(short)5,
							(byte)0,
							(byte)0,
							false,
							"n",
							(byte)0,
							(byte)0,
							(byte)10,
							(short)item);
				}
			// Hiding happens only in the drop branch, after the spawn, for every action from 16
			// up, even when the id matched no case.
			this.setHidden(slot,true);
			}
		}
	}

	/**
	 * Runs once per update for a slot and ends with advance, except for a dormant monster, which
	 * returns early without it.
	 */
	public void onUpdate(int slot) {
		short type=this.getCode(slot);
		if(type==1 ||
			type==2 ||
			type==3 ||
			type==4 ||
			type==6 ||
			type==7) {
			// Cell 5 at -1 (set by applyStatGain) keeps a monster dormant. It wakes into phase 0
			// when its position lies in the setArea rectangle or its body box is on screen,
			// converted to screen space by subtracting the map offset.
			if((this.isInsideArea(slot)&&CellGrid.getCellData(1,slot,5)==-1)||
				(GameUi.inScreen(
						this.getPosX(slot)+this.getBodyX(slot)-TileMap.getOffsetX(),
						this.getPosY(slot)+this.getBodyY(slot)-TileMap.getOffsetY(),
						this.getBodyWidth(slot),
						this.getBodyHeight(slot))&&
				CellGrid.getCellData(1,slot,5)==-1)) {
				CellGrid.setCellData(1,slot,5,0);
			} else if(CellGrid.getCellData(1,slot,5)==-1) {
				return;
			}
			// Counts only awake monsters; clearActiveCount zeroes the count.
			this.activeCount++;
			// The step below uses the state and direction as they stood at the start of this
			// update, so a direction chosen by chaseTarget later in the update takes effect on the
			// next one. In walk state 1, direction 0 moves 4 px up, 1 down, 2 left and 3 right.
			int state=CellGrid.getCellValue(1,slot,0);
			int direction=CellGrid.getCellValue(1,slot,1);
			if(state==1) {
				if(direction==0) {
					this.setStep(slot,(byte)0,(byte)-4);
				} else if(direction==1) {
					this.setStep(slot,(byte)0,(byte)4);
				} else if(direction==2) {
					this.setStep(slot,(byte)-4,(byte)0);
				} else if(direction==3) {
					this.setStep(slot,(byte)4,(byte)0);
				}
			}
			// The death sequence only advances while no script runs. The first update at zero
			// health switches to state 6 and reuses cell 6 as a counter, and the reward and hiding
			// come once that counter passes 20.
			if(CellGrid.getCellData(1,slot,0)<=0&&
				!this.game.scriptHandler.isBusy()) {
				if(state!=6) {
					CellGrid.setCellLevel(this,1,slot,(byte)6);
					CellGrid.setCellData(1,slot,6,0);
				} else {
					CellGrid.setCellData(1,slot,6,CellGrid.getCellData(1,slot,6)+1);
					if(CellGrid.getCellData(1,slot,6)>20) {
						// Weight 1000 is set by tryEngage when player state 10 or 16 lands. Such
						// kills pay one and a half times cell 4, multiplied by 5 or 2 with the
						// purchases: for example, cell 4 = 10 pays 15, 30 or 75. Other kills pay
						// cell 4, doubled only with the second purchase.
						if(this.getWeight(slot)==1000) {
							if(this.game.mainScreen.isPurchased3()) {
								this.game.player.addExp((
										CellGrid.getCellData(1,slot,4)+
										CellGrid.getCellData(1,slot,4)/2)*5);
							} else if(this.game.mainScreen.isPurchased2()) {
								this.game.player.addExp((
										CellGrid.getCellData(1,slot,4)+
										CellGrid.getCellData(1,slot,4)/2)*2);
							} else {
								this.game.player.addExp(
										CellGrid.getCellData(1,slot,4)+
										CellGrid.getCellData(1,slot,4)/2);
							}
						} else {
							if(this.game.mainScreen.isPurchased2()) {
								this.game.player.addExp(CellGrid.getCellData(1,slot,4)*2);
							} else {
								this.game.player.addExp(CellGrid.getCellData(1,slot,4));
							}
						}
						// Score uses the unmultiplied cell 4, and codes 6 and 7 get no per-type
						// kill counter.
						this.game.mainScreen.addScore(CellGrid.getCellData(1,slot,4));
						this.game.mainScreen.setKills(this.game.mainScreen.getKills()+1);
						this.setHidden(slot,true);
						this.game.mainScreen.addKillCount();
						if(type==1) {
							this.game.mainScreen.addType1Kill();
						} else if(type==2) {
							this.game.mainScreen.addType2Kill();
						} else if(type==3) {
							this.game.mainScreen.addType3Kill();
						} else if(type==4) {
							this.game.mainScreen.addType4Kill();
						}
					}
				}
			} else if((type==6||type==7)&&
					(CellGrid.getCellValue(3,0,0)==14||
					CellGrid.getCellValue(3,0,0)==15)&&
					CellGrid.getCellData(1,slot,5)>=5) {
				// Codes 6 and 7 in cooldown (phase 5 or more) while the player is in state 14 or
				// 15 turn to face the player and take state 11 instead of running the usual AI.
				if(this.game.player.getPosX(0)>this.getPosX(slot)&&
						this.isFlipped(slot)) {
					CellGrid.refreshCell(this,(byte)1,slot,(byte)3);
				} else if(this.game.player.getPosX(0)<=this.getPosX(slot)&&
						!this.isFlipped(slot)) {
					CellGrid.refreshCell(this,(byte)1,slot,(byte)2);
				}
				CellGrid.setCellLevel(this,1,slot,(byte)11);
			} else {
				// When tryEngage returns true (contact, or still in a hit or block state), both
				// the attack cycle and the chase are skipped, and neither runs while a script is
				// busy. chaseTarget only runs when advanceState reports no progress, which happens
				// in phase 1 while the player is out of reach.
				if(!this.tryEngage(slot)) {
					if(!this.game.scriptHandler.isBusy()) {
						if(!this.advanceState(slot,type)) {
							this.chaseTarget(slot);
						}
					}
				}
			}
			// Every awake monster checks its attack box against the player, whichever branch ran,
			// and then has its delta clipped against tiles. avoidBorders is false, so no screen
			// clamp applies to monsters.
			this.tryAttackUnit(this,1,slot);
			this.moveAlongPath(
					1,
					slot,
					false,
					this.getDeltaX(slot),
					this.getDeltaY(slot),
					this.getPosX(slot),
					this.getPosY(slot),
					this.getBodyX(slot),
					this.getBodyY(slot),
					this.getBodyWidth(slot),
					this.getBodyHeight(slot));
		} else if(type==5&&(this.getAction(slot)==12||this.getAction(slot)==13)) {
			// the prop blocks its tile while it stands
			TileMap.setAttribute(this.getPosY(slot)/16,this.getPosX(slot)/16,(byte)1);
			// Each update in which the player's attack box overlaps the prop removes one from cell
			// 0, so a swing that stays in contact for several updates counts several times.
			if(this.game.player.getAttackWidth(0)>0&&
				this.game.player.getAttackHeight(0)>0&&
				GameUi.rectsCollide(
						this.game.player.getPosX(0)+this.game.player.getAttackX(0),
						this.game.player.getPosY(0)+this.game.player.getAttackY(0),
						this.game.player.getAttackWidth(0),
						this.game.player.getAttackHeight(0),
						this.getPosX(slot)+this.getBodyX(slot),
						this.getPosY(slot)+this.getBodyY(slot),
						this.getBodyWidth(slot),
						this.getBodyHeight(slot))) {
				CellGrid.setCellData(1,slot,0,CellGrid.getCellData(1,slot,0)-1);
				if(this.getAction(slot)!=13) {
					this.refresh(slot,13,0);
				}
				// At zero, the prop picks its drop and frees its tile. For ids 0 to 14, chooseDrop
				// moves the action to 16 or higher, so this branch stops running and onRelease
				// later spawns the item.
				if(CellGrid.getCellData(1,slot,0)<=0) {
					this.chooseDrop(slot);
					TileMap.setAttribute(this.getPosY(slot)/16,this.getPosX(slot)/16,(byte)0);
				}
				this.queueSprite(
						this.getPosX(slot)+GameUi.randomBetween(-20,20),
						this.getPosY(slot)-GameUi.randomBetween(0,40),
						12,
						0,
						0,
						false,
						0,
						0,
						4,
						0);
			}
		}
		this.advance(slot);
	}

	public void clearActiveCount() {
		this.activeCount=0;
	}

	/**
	 * Called from onRelease for monsters. The listed hit and block states fall back to idle state
	 * 0, and state 4 leads into state 5. Otherwise it advances the attack cycle: wind-up (phase 2)
	 * moves to phase 3, and the attack in phase 4 moves to cooldown phase 5 with state 0.
	 */
	public void updateState(int slot) {
		int state=CellGrid.getCellValue(1,slot,0);
		if(state==2||
			state==3||
			state==5||
			state==11||
			state==12||
			state==13) {
			CellGrid.setCellLevel(this,1,slot,(byte)0);
		} else {
			if(state==4) {
				CellGrid.setCellLevel(this,1,slot,(byte)5);
			} else {
				if(CellGrid.getCellData(1,slot,5)==2) {
					CellGrid.setCellData(1,slot,5,3);
				} else {
					if(CellGrid.getCellData(1,slot,5)==4) {
						CellGrid.setCellData(1,slot,5,5);
						CellGrid.setCellLevel(
								this,
								1,
								slot,
								(byte)0);
					}
				}
			}
		}
	}

	/**
	 * Tests the source slot's attack box against the player's body and applies damage. It returns
	 * true on any overlap, even when frozen stops the damage. Boxes of 2 px or less on either side
	 * never hit, and nothing lands while the player reports an action state.
	 */
	public boolean tryAttackUnit(SpriteList source, int layerId, int slotId) {
		boolean didAttack=false;
		int hitX=source.getPosX(slotId)+source.getAttackX(slotId);
		int hitY=source.getPosY(slotId)+source.getAttackY(slotId);
		short hitWidth=source.getAttackWidth(slotId);
		short hitHeight=source.getAttackHeight(slotId);
		short code=source.getCode(slotId);
		int bodyX=(this.game.player.getPosX(0)+this.game.player.getBodyX(0));
		int bodyY=(this.game.player.getPosY(0)+this.game.player.getBodyY(0));
		short bodyWidth=this.game.player.getBodyWidth(0);
		short bodyHeight=this.game.player.getBodyHeight(0);
		int damage=0;
		if(!this.game.player.isActionState()&&
			hitWidth>2&&hitHeight>2&&
			GameUi.rectsCollide(hitX,hitY,hitWidth,hitHeight,bodyX,bodyY,bodyWidth,bodyHeight)) {
			// Layer 1 is a monster's melee. The listed code and state pairs knock the player into
			// state 14, turned by the attacker's flip, and all others give state 13. Damage is
			// cell 2 minus the player's bonus, at least 1: for example, 12 minus 15 gives 1.
			if(layerId==1) {
				int state=CellGrid.getCellValue(1,slotId,0);
				if((code==2&&state==9)||
					(code==6&&state==10)||
					(code==7&&state==9)||
					((code==6||code==7)&&
					state==13)) {
					if(source.isFlipped(slotId)) {
						CellGrid.refreshCell(this.game.player,(byte)3,0,(byte)3);
					} else {
						CellGrid.refreshCell(this.game.player,(byte)3,0,(byte)2);
					}
					CellGrid.setCellLevel(this.game.player,3,0,(byte)14);
				} else {
					CellGrid.setCellLevel(this.game.player,3,0,(byte)13);
				}
				this.queueSprite(
						this.game.player.getPosX(0)+GameUi.randomBetween(-20,20),
						this.game.player.getPosY(0)-GameUi.randomBetween(0,40),12,
						0,
						0,
						false,
						0,0,
						4,
						0);
				this.queueSprite(
						this.game.player.getPosX(0)+GameUi.randomBetween(-20,20),
						this.game.player.getPosY(0)-GameUi.randomBetween(0,40),12,
						0,
						0,
						false,
						0,
						0,
						GameUi.randomBetween(0,3),
						0);
				damage=(int)(CellGrid.getCellData(1,slotId,2)-this.game.player.computeBonus());
				if(damage<=0) {
					damage=1;
				}
			} else {
				// Layer 4 is a projectile from the effects list, whose tag carries the attack
				// value queued by advanceState. Any other layer still reports the hit, but with
				// zero damage.
				if(layerId==4) {
					CellGrid.setCellLevel(
							this.game.player,
							3,
							0,
							(byte)13);
					if(code==3) {
						this.queueSprite(
								this.game.player.getPosX(0)+GameUi.randomBetween(-20,20),
								this.game.player.getPosY(0)-GameUi.randomBetween(0,40),
								12,
								0,
								0,
								false,
								0,
								0,
								GameUi.randomBetween(0,3),
								0);
					} else {
						this.queueSprite(
								this.game.player.getPosX(0)+GameUi.randomBetween(-20,20),
								this.game.player.getPosY(0)-GameUi.randomBetween(0,40),
								12,
								0,
								0,
								false,
								0,
								0,
								3,
								0);
					}
					damage=(int)(source.getTag(slotId)-this.game.player.computeBonus());
					if(damage<=0) {
						damage=1;
					}
				}
			}
			// Energy is tested before it grows by 15. Starting from 0, the first two hits (at 0,
			// then 15) set no freeze timer, and the third (at 30) does.
			if(!this.frozen) {
				if(this.getEnergy()>15) {
					this.game.mainScreen.setFreezeTimer((short)30);
				}
				this.setEnergy(this.getEnergy()+15);
				CellGrid.setCellData(
						3,
						0,
						12,
						CellGrid.getCellData(3,0,12)-damage);
				// The popup jitters by up to a fifth of the damage either way (10 shows about 8 to
				// 12), while the health loss stays exact.
				this.game.mainScreen.showNumberPopup((short)(damage+GameUi.randomBetween(-(damage*20/100),damage*20/100)));
				// Cell 12 of the player's layer is its health; at zero or below, the player goes
				// to state 14.
				if(CellGrid.getCellData(3,0,12)<=0) {
					CellGrid.setCellLevel(this.game.player,3,0,(byte)14);
				}
			}
			didAttack=true;
		}
		return didAttack;
	}

	/**
	 * While frozen, tryAttackUnit still reports hits but deals no damage and adds no energy.
	 */
	public void setFrozen(boolean frozen) {
		this.frozen=frozen;
	}

	/**
	 * Handles the player's attack box meeting this monster's body. It returns true on contact, and
	 * also without contact while the monster is in state 2, 3 or 4, or codes 6 and 7 are in state
	 * 12 or 13, which keeps onUpdate from running the rest of the AI. Without contact, it sets or
	 * clears the player's target for this slot.
	 */
	public boolean tryEngage(int slotId) {
		boolean didEngage=false;
		int hitX=(this.game.player.getPosX(0)+this.game.player.getAttackX(0));
		int hitY =(this.game.player.getPosY(0)+this.game.player.getAttackY(0));
		short hitWidth=this.game.player.getAttackWidth(0);
		short hitHeight=this.game.player.getAttackHeight(0);
		int bodyX=(this.getPosX(slotId)+this.getBodyX(slotId));
		int bodyY =(this.getPosY(slotId)+this.getBodyY(slotId));
		short bodyWidth=this.getBodyWidth(slotId);
		short bodyHeight=this.getBodyHeight(slotId);
		int state=CellGrid.getCellValue(1,slotId,0);
		int playerState=CellGrid.getCellValue(3,0,0);
		short code=this.getCode(slotId);
		// Codes 6 and 7 count light hits in cell 12, and once the count reaches this value they
		// block instead of reeling.
		int blockHits =5;
		if(hitWidth>0&&hitHeight>0&&
			GameUi.rectsCollide(hitX,hitY,hitWidth,hitHeight,bodyX,bodyY,bodyWidth,bodyHeight)) {
			// In player state 11, the first monster touched becomes the player's pending slot; -1
			// means none yet.
			if(playerState==11&&this.game.player.getPending()==-1) {
				this.game.player.setPending(slotId);
			}
			// Codes 6 and 7 in state 13 ignore contact entirely: no reaction, no damage and no
			// gauge.
			if((code!=6&&code!=7)||state!=13) {
				if((code!=6&&code!=7)||CellGrid.getCellData(1,slotId,12)<blockHits) {
					// Player states 7, 9, 10 and 16, and state 8 on frame 33, are heavy hits that
					// send the monster to state 4; anything else makes it reel.
					if(playerState!=7&&
						playerState!=9&&
						(playerState!=8||this.game.player.getFrameId(0)!=33)&&
						playerState!=10&&
						playerState!=16) {
						// State 12 on frame 38 also gives state 4, without turning. A reeling
						// monster already in state 2 or 3 keeps it; otherwise it takes 2 plus
						// randomBetween(0,2), and light-hit states 4 to 6 add to the block count.
						// Weight 0 clears any earlier 1000 mark.
						if(playerState==12&&this.game.player.getFrameId(0)==38) {
							CellGrid.setCellLevel(this,1,slotId,(byte)4);
							this.setWeight(slotId,(short)0);
						} else {
							if(state!=2&&state!=3) {
								CellGrid.setCellLevel(this,1,slotId,(byte)(2+GameUi.randomBetween(0,2)));
								if(playerState==4||
									playerState==5||
									playerState==6||
									playerState==7) {
									CellGrid.setCellData(1,slotId,12,CellGrid.getCellData(1,slotId,12)+1);
								}
							}
							this.setWeight(slotId,(short)0);
						}
					} else {
						// Heavy hits turn the monster by the player's flip, except in state 9.
						// States 10 and 16 mark it with weight 1000 for the larger experience
						// reward, and with the first purchase they zero the health of codes other
						// than 6 and 7 outright.
						if(playerState!=9) {
							if(this.game.player.isFlipped(0)) {
								CellGrid.refreshCell(this,(byte)1,slotId,(byte)3);
							} else {
								CellGrid.refreshCell(this,(byte)1,slotId,(byte)2);
							}
						}
						CellGrid.setCellLevel(this,1,slotId,(byte)4);
						if(playerState==10||playerState==16) {
							this.setWeight(slotId,(short)1000);
							if(this.game.mainScreen.isPurchased1()&&
								code!=6&&
								code!=7) {
								CellGrid.setCellData(1,slotId,0,0);
							}
						}
					}
				} else {
					// Blocking: the count keeps rising, and when it reaches 13 for code 6 or 9 for
					// code 7, the monster enters state 13 and the count restarts. For example,
					// code 7 at a count of 5 blocks three more hits, and the fourth opens state
					// 13.
					CellGrid.setCellLevel(this,1,slotId,(byte)12);
					CellGrid.setCellData(1,slotId,12,CellGrid.getCellData(1,slotId,12)+1);
					if((code==6&&
							CellGrid.getCellData(1,slotId,12)
							>=blockHits+8)||
							(code==7&&
							CellGrid.getCellData(1,slotId,12)
							>=blockHits+4)) {
						CellGrid.setCellLevel(this,1,slotId,(byte)13);
						CellGrid.setCellData(1,slotId,12,0);
					}
					this.setWeight(slotId,(short)0);
				}
				// Damage takes the strike's magnitude, jitters it by a fifth either way, subtracts
				// defence (cell 3) and floors at 1. For example, strike 500 against defence 50
				// gives 350 to 550. A negative strike only changes the feedback: the screen shakes
				// and the number is shown negated.
				int strike=(int)this.game.player.computeDamage();
				int spread=GameUi.absolute(strike)*20/100;
				int damage=GameUi.absolute(strike)+GameUi.randomBetween(-spread,spread)-CellGrid.getCellData(1,slotId,3);
				if(damage<=0) {
					damage=1;
				}
				// Doubled only when state 10 or 16 lands on the player's flash target.
				if((playerState==10||playerState==16)&&
					this.game.player.getFlashTarget()==slotId) {
					damage=damage*2;
				}
				if(strike<0) {
					this.game.startShake(5);
					this.game.mainScreen.addDamageText(
							this.getPosX(slotId)-TileMap.getOffsetX(),
							this.getPosY(slotId)-TileMap.getOffsetY()-60,
							-damage);
					this.queueSprite(
							this.getPosX(slotId)+GameUi.randomBetween(-20,20),
							this.getPosY(slotId)-GameUi.randomBetween(0,40),
							12,
							0,
							0,
							false,
							0,
							0,
							5,
							0);
				} else if(strike>0) {
					this.game.mainScreen.addDamageText(
							this.getPosX(slotId)-TileMap.getOffsetX(),
							this.getPosY(slotId)-TileMap.getOffsetY()-60,
							damage);
					this.queueSprite(
							this.getPosX(slotId)+GameUi.randomBetween(-20,20),
							this.getPosY(slotId)-GameUi.randomBetween(0,40),
							12,
							0,
							0,
							false,
							0,
							0,
							4,
							0);
				}
				this.game.mainScreen.addCombo(1);
				this.game.mainScreen.showEnemyBar((byte)slotId);
				// Health falls by damage/100 with integer division, so 350 removes 3, and any
				// damage below 100 removes nothing while still showing its number.
				CellGrid.setCellData(
						1,
						slotId,
						0,
						CellGrid.getCellData(1,slotId,0)-damage/100);
				this.queueSprite(
						this.getPosX(slotId)+GameUi.randomBetween(-20,20),
						this.getPosY(slotId)-GameUi.randomBetween(0,40),
						12,
						0,
						0,
						false,
						0,
						0,
						GameUi.randomBetween(0,3),
						0);
				// The player's gauge in cell 13 grows per hit by player state and scene. States 4
				// to 6 and state 7 give 15 in scene 0, and otherwise 2 and 5. States 10 and 16
				// give 20 outside scene 0, and other states give none. The result is capped at
				// cell 11.
				if(playerState!=4&&playerState!=5&&playerState!=6) {
					if(playerState==7) {
						if(this.game.mainScreen.getScene()==0) {
							CellGrid.setCellData(3,0,13,CellGrid.getCellData(3,0,13)+15);
						} else {
							CellGrid.setCellData(
									3,
									0,
									13,
									CellGrid.getCellData(3,0,13)+5);
						}
					} else if((playerState==10||playerState==16)&&
						this.game.mainScreen.getScene()!=0) {
						CellGrid.setCellData(
								3,
								0,
								13,
								CellGrid.getCellData(3,0,13)+20);
					}
				} else if(this.game.mainScreen.getScene()==0) {
					CellGrid.setCellData(
							3,
							0,
							13,
							CellGrid.getCellData(3,0,13)+15);
				} else {
					CellGrid.setCellData(
							3,
							0,
							13,
							CellGrid.getCellData(3,0,13)+2);
				}
				if(CellGrid.getCellData(3,0,13)>CellGrid.getCellData(3,0,11)) {
					CellGrid.setCellData(3,0,13,CellGrid.getCellData(3,0,11));
				}
			}
			didEngage=true;
		} else {
			if(state==2||
				state==3||
				state==4||
				((code==6||code==7)&&
				state==12)||
				((code==6||code==7)&&
				state==13)) {
				didEngage=true;
			} else {
				// Codes 6 and 7 in walk state 1 drop their block count.
				if((code==6||code==7)&&state==1) {
					CellGrid.setCellData(1,slotId,12,0);
				}
				// The slot becomes the player's target only when the player is not in state 10 or
				// 16, the monster's attack box is exactly 1 by 1, and the flips and x positions
				// match one of the two mirrored arrangements. Otherwise, a target that points at
				// this slot is cleared.
				if((CellGrid.getCellValue(3,0,0)!=10&&
					CellGrid.getCellValue(3,0,0)!=16)&&
						this.getAttackWidth(slotId)==1&&
						this.getAttackHeight(slotId)==1&&
						((this.game.player.isFlipped(0)&&
								!this.isFlipped(slotId)&&
								this.game.player.getPosX(0)>this.getPosX(slotId))||
								((!this.game.player.isFlipped(0)&&
								this.isFlipped(slotId)&&
								this.game.player.getPosX(0)<this.getPosX(slotId))))) {
					this.game.player.setTarget(slotId);
				} else {
					if(this.game.player.getTarget()==slotId) {
						this.game.player.setTarget(-1);
					}
				}
			}
		}
		return didEngage;
	}

	/**
	 * True when the player is within reach in front of the monster. The monster's y must lie
	 * inside the player's body height, and reach is cell 9 plus the variant in cell 13, so variant
	 * 1 reads cell 10. A body edge within half the body width of the player's x means too close:
	 * it returns false and, with the cell 6 timer at 0, picks a random vertical direction and a
	 * 10-update timer.
	 */
	public boolean isTargetInRange(int slotId) {
		boolean inRange=false;
		int playerX=this.game.player.getPosX(0);
		int halfWidth=(this.getBodyWidth(slotId)>>1);
		int playerBodyY =(this.game.player.getPosY(0)+this.game.player.getBodyY(0));
		short playerBodyHeight=this.game.player.getBodyHeight(0);
		int bodyX=(this.getPosX(slotId)+this.getBodyX(slotId));
		short bodyWidth=this.getBodyWidth(slotId);
		int posY=this.getPosY(slotId);
		if(GameUi.inRange(posY,playerBodyY,playerBodyY+playerBodyHeight)) {
			if(GameUi.inRange(bodyX,playerX-halfWidth,playerX+halfWidth)||
				GameUi.inRange(bodyX+bodyWidth,playerX-halfWidth,playerX+halfWidth)) {
				if(CellGrid.getCellData(1,slotId,6)==0) {
					if(GameUi.randomBetween(0,2)==0) {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)0);
					} else {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)1);
					}
					CellGrid.setCellData(1,slotId,6,10);
				}
			} else {
				// A flipped monster reaches leftward from its body's left edge; an unflipped one
				// reaches rightward from its right edge.
				if(this.isFlipped(slotId)) {
					if(GameUi.inRange(playerX,
							bodyX-CellGrid.getCellData(1,slotId,9+CellGrid.getCellData(1,slotId,13)),
							bodyX)) {
						inRange=true;
					}
				} else {
					if(GameUi.inRange(playerX,
							bodyX,
							bodyX+bodyWidth+CellGrid.getCellData(1,slotId,9+CellGrid.getCellData(1,slotId,13)))) {
						inRange=true;
					}
				}
			}
		}
		return inRange;
	}
  
	/**
	 * Steps the attack cycle in cell 5, returning true except in phase 1 with the player out of
	 * reach, or for a negative phase. Phase 0 picks the variant in cell 13 as randomBetween(0,
	 * cell 7). Phase 1 waits for isTargetInRange, and phase 2 holds state 7 until updateState
	 * moves it on. Phase 3 starts attack state 8 plus the variant, and phase 4 fires projectiles
	 * until updateState moves it to 5.
	 */
	public boolean advanceState(int slotId, int type) {
		boolean didAdvance=false;
		if(CellGrid.getCellData(1,slotId,5)==0) {
			CellGrid.setCellData(1,slotId,13,GameUi.randomBetween(0,CellGrid.getCellData(1,slotId,7)));
			CellGrid.setCellData(1,slotId,5,1);
			didAdvance=true;
		} else if(CellGrid.getCellData(1,slotId,5)==1) {
			if(this.isTargetInRange(slotId)) {
				CellGrid.setCellData(1,slotId,5,2);
				didAdvance=true;
			}
		} else if(CellGrid.getCellData(1,slotId,5)==2) {
			CellGrid.setCellLevel(this,1,slotId,(byte)7);
			didAdvance=true;
		} else if(CellGrid.getCellData(1,slotId,5)==3) {
			CellGrid.setCellLevel(this,1,slotId,(byte)(8+CellGrid.getCellData(1,slotId,13)));
			CellGrid.setCellData(1,slotId,5,4);
			didAdvance=true;
		} else if(CellGrid.getCellData(1,slotId,5)==4) {
			// Projectiles appear on fixed animation frames, queued with the monster's code,
			// position and flip. They carry cell 2 as the tag that tryAttackUnit reads for layer
			// 4. Code 1 fires only for type 1 (frames 36, 38 and 40), and code 2 fires none.
			if(type==1) {
				if(this.getType(slotId)==1&&
					(this.getFrameId(slotId)==36||
					this.getFrameId(slotId)==38||
					this.getFrameId(slotId)==40)) {
					this.queueSprite(
							this.getPosX(slotId),
							this.getPosY(slotId),
							type,
							0,
							0,
							this.isFlipped(slotId),
							0,
							0,
							12,
							CellGrid.getCellData(1,slotId,2));
				}
			} else if(type==2) {
			} else if(type==3) {
				if(this.getFrameId(slotId)==26) {
					this.queueSprite(
							this.getPosX(slotId),this.getPosY(slotId),
							type,
							0,
							0,
							this.isFlipped(slotId),
							0,
							0,
							8,
							CellGrid.getCellData(1,slotId,2));
				}
			} else if(type==4) {
				if(this.getFrameId(slotId)==15) {
					this.queueSprite(
							this.getPosX(slotId),
							this.getPosY(slotId),
							type,
							0,
							0,
							this.isFlipped(slotId),
							0,
							0,
							8,
							CellGrid.getCellData(1,slotId,2));
				}
			}
			didAdvance=true;
		} else if(CellGrid.getCellData(1,slotId,5)>=5) {
			// Cooldown: from 5 it takes 16 updates to pass 20 and return to phase 0.
			CellGrid.setCellData(1,slotId,5,CellGrid.getCellData(1,slotId,5)+1);
			if(CellGrid.getCellData(1,slotId,5)>20) {
				CellGrid.setCellData(1,slotId,5,0);
			}
			didAdvance=true;
		}
		return didAdvance;
	}

	/**
	 * Sets the walk direction, with cell 6 as a countdown that limits how often it decides again.
	 * The first branch applies when the monster and the player have different flips and, for codes
	 * 6 and 7 only, their bodies overlap.
	 */
	public void chaseTarget(int slotId) {
		int playerX=this.game.player.getPosX(0);
		int playerY=this.game.player.getPosY(0);
		int posX=this.getPosX(slotId);
		int posY=this.getPosY(slotId);
		int margin=8;
		int playerBodyX=(this.game.player.getPosX(0)+this.game.player.getBodyX(0));
		int playerBodyY=(this.game.player.getPosY(0)+this.game.player.getBodyY(0));
		short playerBodyWidth=this.game.player.getBodyWidth(0);
		short playerBodyHeight=this.game.player.getBodyHeight(0);
		int bodyX=(this.getPosX(slotId)+this.getBodyX(slotId));
		int bodyY=(this.getPosY(slotId)+this.getBodyY(slotId));
		short bodyWidth=this.getBodyWidth(slotId);
		short bodyHeight=this.getBodyHeight(slotId);
		short code=this.getCode(slotId);
		if((!(code==6||code==7)||
				GameUi.rectsCollide(playerBodyX,playerBodyY,playerBodyWidth,playerBodyHeight,bodyX,bodyY,bodyWidth,bodyHeight))&&
				this.game.player.isFlipped(0)!=this.isFlipped(slotId)) {
			// Within 16 px vertically, the monster turns to the player and steps up or down to
			// leave the row. It steps away from a blocking tile found 8 px past its body: blocked
			// below means up, blocked above means down, and otherwise the choice is random.
			if(GameUi.inRange(playerY,posY-(margin<<1),posY+(margin<<1))) {
				if(CellGrid.getCellData(1,slotId,6)<=0) {
					if(playerX>posX) {
						CellGrid.refreshCell(this,(byte)1,slotId,(byte)3);
					} else {
						CellGrid.refreshCell(this,(byte)1,slotId,(byte)2);
					}
					if(this.hasTileFlag(
							this.getPosX(slotId),
							this.getPosY(slotId)+this.getBodyY(slotId)+this.getBodyHeight(slotId)+8,
							1)) {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)0);
					} else if(this.hasTileFlag(
							this.getPosX(slotId),
							this.getPosY(slotId)+this.getBodyY(slotId)-8,
							1)) {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)1);
					} else if(GameUi.randomBetween(0,2)==0) {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)0); } else {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)1);
					}
					CellGrid.setCellData(1,slotId,6,10);
				 }
			} else {
				// Otherwise it walks the way it faces. When the timer runs out, it turns toward
				// the player if more than 16 px away horizontally, or else waits a random 15 to
				// cell 8 updates.
				if(this.isFlipped(slotId)) {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)2);
				} else {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)3);
				}
				if(CellGrid.getCellData(1,slotId,6)<=0) {
					if(!GameUi.inRange(posX,playerX-(margin<<1),playerX+(margin<<1))) {
						if(playerX>posX) {
							CellGrid.refreshCell(this,(byte)1,slotId,(byte)3);
						} else {
							CellGrid.refreshCell(this,(byte)1,slotId,(byte)2);
						}
					} else {
						CellGrid.setCellData(
								1,
								slotId,
								6,
								GameUi.randomBetween(15,CellGrid.getCellData(1,slotId,8)));
					}
				}
				// State 1 is the walk state whose direction onUpdate turns into a 4 px step.
				CellGrid.setCellLevel(this,1,slotId,(byte)1);
			}
			if(CellGrid.getCellData(1,slotId,6)>0) {
				CellGrid.setCellData(1,slotId,6,CellGrid.getCellData(1,slotId,6)-1);
			}
		} else {
			// Here the monster moves horizontally toward the player when within 8 px vertically;
			// otherwise it turns to face the player and moves vertically toward them.
			if(GameUi.inRange(playerY,posY-margin,posY+margin)) {
				if(playerX>posX) {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)3);
				} else {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)2);
				}
			} else {
				if(playerX>posX&&
					this.isFlipped(slotId)) {
					CellGrid.refreshCell(this,(byte)1,slotId,(byte)3);
				} else {
					if(playerX<=posX&&
						!this.isFlipped(slotId)) {
						CellGrid.refreshCell(this,(byte)1,slotId,(byte)2);
					}
				}
				if(playerY>posY) {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)1);
				} else {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)0);
				}
			}
		}
	}

	/**
	 * Clips the delta against blocking tiles in chunks and stores the distance actually moved as
	 * the step of the slot in the list chosen by layer: 0 items, 1 enemies, 2 markers, 3 player, 4
	 * effects.
	 */
	public void moveAlongPath(int layer,
		int slotId,
		boolean avoidBorders,
		int deltaX,
		int deltaY,
		int posX,
		int posY,
		int boxX,
		int boxY,
		int boxWidth,
		int boxHeight) {
		int left=posX+boxX;
		int right=left+boxWidth;
		int top=posY+boxY;
		int bottom=top+boxHeight;
		int stepIndex=0;
		int stepX=0;
		int stepY=0;
		int movedX=0;
		int movedY=0;
		// the move is split into steps of at most 15 pixels so every step is checked against the tiles
		int stepsX=(GameUi.absolute(deltaX)%15)==0?
				(GameUi.absolute(deltaX)/15):
				(GameUi.absolute(deltaX)/15+1);
		int stepsY=(GameUi.absolute(deltaY)%15)==0?
				(GameUi.absolute(deltaY)/15):
				(GameUi.absolute(deltaY)/15+1);
		// On each axis, the first chunk carries the remainder with its sign and later chunks are a
		// full 15 px, so -34 runs -4, -15, -15. Once resolveMovement shortens a chunk on one axis,
		// that axis stops, while the other may go on.
		while (stepsX!=0||stepsY!=0) {
			if(stepsX>0) {
				if(stepIndex==0&&
					(deltaX%15)!=0) {
					stepX=deltaX%15;
				} else {
					if(deltaX>0) {
						stepX=15;
					} else {
						if(deltaX<0) {
							stepX=-15;
						}
					}
				}
				stepsX--;
			} else {
				stepX=0;
			}
			if(stepsY>0) {
				if(stepIndex==0&&
					(deltaY%15)!=0) {
					stepY=deltaY%15;
				} else {
					if(deltaY>0) {
						stepY=15;
					} else {
						if(deltaY<0) {
							stepY=-15;
						}
					}
				}
				stepsY--;
			} else {
				stepY=0;
			}
			MonsterAi.moveDx=0;
			MonsterAi.moveDy=0;
			this.resolveMovement(stepX,stepY,left,top,right,bottom,avoidBorders);
			// The box edges follow each chunk, so the next chunk is tested from where this one
			// ended, and any 1 px corner nudge is counted too.
			movedX+=MonsterAi.moveDx;
			left+=MonsterAi.moveDx;
			right+=MonsterAi.moveDx;
			movedY+=MonsterAi.moveDy;
			top+=MonsterAi.moveDy;
			bottom+=MonsterAi.moveDy;
			if(MonsterAi.moveDx!=stepX) {
				stepsX=0;
			}
			if(MonsterAi.moveDy!=stepY) {
				stepsY=0;
			}
			stepIndex++;
		}
		// setStep takes bytes, so the summed move is expected to stay within -128..127.
		if(layer==0) {
			this.game.items.setStep(slotId,(byte)movedX,(byte)movedY);
		} else if(layer==2) {
			this.game.markers.setStep(slotId,(byte)movedX,(byte)movedY);
		} else if(layer==1) {
			this.game.enemies.setStep(slotId,(byte)movedX,(byte)movedY);
		} else if(layer==3) {
			this.game.player.setStep(slotId,(byte)movedX,(byte)movedY);
		} else if(layer==4) {
			this.game.effects.setStep(slotId,(byte)movedX,(byte)movedY);
		}
	}

	/**
	 * Puts into moveDx and moveDy the part of one chunk that the box can take, treating tile
	 * attribute 1 as solid and tiles as 16 px (tileMask 15). The vertical part is resolved first,
	 * and the horizontal tests see its result.
	 */
	public void resolveMovement(int deltaX, int deltaY, int left, int top, int right, int bottom, boolean avoidBorders)
		{
		int tileMask=15;
		MonsterAi.moveDx=deltaX;
		MonsterAi.moveDy=deltaY;
		// With avoidBorders set, the box is kept inside the screen span that starts at the map's x
		// offset.
		if(avoidBorders) {
			if(MonsterAi.moveDx<0&&
				left+MonsterAi.moveDx<TileMap.getOffsetX()) {
				MonsterAi.moveDx=-(left&tileMask)+1;
			} else {
				if(MonsterAi.moveDx>0&&
					right+MonsterAi.moveDx>TileMap.getOffsetX()+GameUi.SCREEN_WIDTH) {
					MonsterAi.moveDx=MonsterAi.moveDx-(right+MonsterAi.moveDx&tileMask)-1;
				}
			}
		}
		// A purely vertical move blocked at only one leading corner gets a 1 px sideways nudge
		// toward the open corner, so the box slides around tile corners; the horizontal case below
		// nudges vertically in the same way.
		if(MonsterAi.moveDy<0) {
			if(MonsterAi.moveDx==0) {
				if(this.hasTileFlag(left,top+MonsterAi.moveDy,1)&&
					!this.hasTileFlag(right,top+MonsterAi.moveDy,1)) {
					MonsterAi.moveDx=1;
				} else {
					if(!this.hasTileFlag(left,top+MonsterAi.moveDy,1)&&
						this.hasTileFlag(right,top+MonsterAi.moveDy,1)) {
						MonsterAi.moveDx=-1;
					}
				}
			}
			if(this.isRowBlocked(top+MonsterAi.moveDy,left,right,tileMask,1)) {
				// Snaps to just inside the current tile row: top 37 (5 into its tile) moves -4 and
				// stops at 33, one pixel below the edge at 32.
				MonsterAi.moveDy=-(top&tileMask)+1;
			}
		} else {
			if(MonsterAi.moveDy>0) {
				if(MonsterAi.moveDx==0) {
					if(this.hasTileFlag(left,bottom+MonsterAi.moveDy,1)&&
						!this.hasTileFlag(right,bottom+MonsterAi.moveDy,1)) {
						MonsterAi.moveDx=1;
					} else {
						if(!this.hasTileFlag(left,bottom+MonsterAi.moveDy,1)&&
							this.hasTileFlag(right,bottom+MonsterAi.moveDy,1)) {
							MonsterAi.moveDx=-1;
						}
					}
				}
				if(this.isRowBlocked(bottom+MonsterAi.moveDy,left,right,tileMask,1)) {
					// Stops one pixel short of the next tile: bottom 60 moving 10 would reach 70,
					// 6 into its tile, so the move becomes 3 and the bottom stops at 63.
					MonsterAi.moveDy=MonsterAi.moveDy-(bottom+MonsterAi.moveDy&tileMask)-1;
				}
			}
		}
		if(MonsterAi.moveDx<0) {
			if(MonsterAi.moveDy==0) {
				if(this.hasTileFlag(left+MonsterAi.moveDx,top,1)&&
					!this.hasTileFlag(left+MonsterAi.moveDx,bottom,1)) {
					MonsterAi.moveDy=1;
				} else {
					if(!this.hasTileFlag(left+MonsterAi.moveDx,top,1)&&
						this.hasTileFlag(left+MonsterAi.moveDx,bottom,1)) {
						MonsterAi.moveDy=-1;
					}
				}
			}
			if(this.isColumnBlocked(left+MonsterAi.moveDx,top,bottom,tileMask,1)) {
				MonsterAi.moveDx=-(left&tileMask)+1;
			}
		} else {
			if(MonsterAi.moveDx>0) {
				if(MonsterAi.moveDy==0) {
					if(this.hasTileFlag(right+MonsterAi.moveDx,top,1)&&
						!this.hasTileFlag(right+MonsterAi.moveDx,bottom,1)) {
						MonsterAi.moveDy=1;
					} else {
						if(!this.hasTileFlag(right+MonsterAi.moveDx,top,1)&&
							this.hasTileFlag(right+MonsterAi.moveDx,bottom,1)) {
							MonsterAi.moveDy=-1;
						}
					}
				}
				if(this.isColumnBlocked(right+MonsterAi.moveDx,top,bottom,tileMask,1)) {
					MonsterAi.moveDx=MonsterAi.moveDx-(right+MonsterAi.moveDx&tileMask)-1;
				}
			}
		}
	}

	/**
	 * Samples the row every step px from startX and then at endX itself, so the far edge is tested
	 * even when the width is not a multiple of step; 10 to 40 by 15 tests 10, 25 and 40.
	 */
	public boolean isRowBlocked(int y, int startX, int endX, int step, int flagId) {
		boolean isBlocked=false;
		for(int i=startX; i<endX; i+=step) {
			if(this.hasTileFlag(i,y,flagId)) {
				isBlocked =true;
				break;
			}
		}
		if(this.hasTileFlag(endX,y,flagId)) {
			isBlocked =true;
		}
		return isBlocked;
	}

	public boolean isColumnBlocked(int x, int startY, int endY, int step, int flagId) {
		boolean isBlocked =false;
		for(int i=startY; i<endY; i+=step) {
			if(this.hasTileFlag(x,i,flagId)) {
				isBlocked =true;
				break;
			}
		}
		if(this.hasTileFlag(x,endY,flagId)) {
			isBlocked =true;
		}
		return isBlocked;
	}

	/**
	 * The attribute is compared for equality, so a flag id is one exact attribute value, not a
	 * bit.
	 */
	public boolean hasTileFlag(int posX, int posY, int flagId) {
		boolean hasFlag=false;
		if(TileMap.getAttribute(posX,posY)==flagId) {
			hasFlag=true;
		}
		return hasFlag;
	}

	/**
	 * Writes an effect into the effects list at the ring cursor and advances it, wrapping to 0 at
	 * the list's length. Once the list is full, each new effect overwrites the oldest slot.
	 * Arguments are narrowed to short and byte.
	 */
	public void queueSprite(int posX,
		int posY,
		int code,
		int type,
		int weight,
		boolean flipped,
		int level,
		int palette,
		int band,
		int tag) {
		this.game.effects.insertItem(this.spriteSlot,
			posX,posY,
			(short)code,
			(byte)type,(byte)weight,flipped,
			"n",
			(byte)level,
			(byte)palette,
			(byte)band,
			(short)tag);
		this.spriteSlot++;
		if(this.spriteSlot>=this.game.effects.getLength()) {
			this.spriteSlot=0;
		}
	}

	/**
	 * Clears the per-level fields and the shared movement result, then prepares every visible
	 * slot. A slot at a negative x or y is hidden, and each of the rest gets its level stats
	 * through applyStatGain.
	 */
	public void resetState() {
		MonsterAi.moveDx=0;
		MonsterAi.moveDy=0;
		this.spriteSlot=0;
		this.activeCount=0;
		this.areaX=0;
		this.areaY=0; this.areaWidth=0;
		this.areaHeight=0;
		this.ready =false;
		this.frozen=false;
		for(int i=0;i<this.getLength();i++) {
			if(!this.isHidden(i)) {
				if(this.getPosX(i)>=0&&
						this.getPosY(i)>=0) {
					this.applyStatGain(i);
				} else {
					this.setHidden(i,true);
				}
			}
		}
	}

	/**
	 * Adds gains read from pattern rows of layer 3 (two rows per code, with separate rows for code
	 * 1 of type 0), multiplied by the slot's level, then scales them by palette and leaves the
	 * monster dormant at phase -1. The gains add onto whatever the cells already hold, so a second
	 * call on the same slot adds them again.
	 */
	public void applyStatGain(int slotId)
		{
		int hpGain=0;
		int attackGain=0;
		int defenceGain=0;
		int expGain=0;
		short code=this.getCode(slotId);
		if(code==1||
			code==2||
			code==3||
			code==4||
			code==6||
			code==7) {
			if(code==1) {
				if(this.getType(slotId)==0) {
					hpGain=CellGrid.getPatternValue(3,0,4,0);
					attackGain=CellGrid.getPatternValue(3,0,4,1);
					defenceGain=CellGrid.getPatternValue(3,0,4,2);
					expGain=CellGrid.getPatternValue(3,0,5,0);
				} else {
					hpGain=CellGrid.getPatternValue(3,0,6,0);
					attackGain=CellGrid.getPatternValue(3,0,6,1);
					defenceGain=CellGrid.getPatternValue(3,0,6,2);
					expGain=CellGrid.getPatternValue(3,0,7,0);
				}
			} else if(code==2) {
				hpGain=CellGrid.getPatternValue(3,0,8,0);
				attackGain=CellGrid.getPatternValue(3,0,8,1);
				defenceGain=CellGrid.getPatternValue(3,0,8,2);
				expGain=CellGrid.getPatternValue(3,0,9,0);
			} else if(code==3) {
				hpGain=CellGrid.getPatternValue(3,0,10,0);
				attackGain=CellGrid.getPatternValue(3,0,10,1);
				defenceGain=CellGrid.getPatternValue(3,0,10,2);
				expGain=CellGrid.getPatternValue(3,0,11,0);
			} else if(code==4) {
				hpGain =CellGrid.getPatternValue(3,0,12,0);
				attackGain=CellGrid.getPatternValue(3,0,12,1);
				defenceGain=CellGrid.getPatternValue(3,0,12,2);
				expGain=CellGrid.getPatternValue(3,0,13,0);
			} else if(code==6) {
				hpGain=CellGrid.getPatternValue(3,0,14,0);
				attackGain=CellGrid.getPatternValue(3,0,14,1);
				defenceGain=CellGrid.getPatternValue(3,0,14,2);
				expGain=CellGrid.getPatternValue(3,0,15,0);
			} else if(code==7) {
				hpGain=CellGrid.getPatternValue(3,0,16,0);
				attackGain=CellGrid.getPatternValue(3,0,16,1);
				defenceGain=CellGrid.getPatternValue(3,0,16,2);
				expGain=CellGrid.getPatternValue(3,0,17,0);
			}
			// Cells 0 and 1 both receive the health gain, 2 attack, 3 defence and 4 experience.
			CellGrid.setCellData(1,slotId,0,CellGrid.getCellData(1,slotId,0)+hpGain*this.getLevel(slotId));
			CellGrid.setCellData(1,slotId,1,CellGrid.getCellData(1,slotId,1)+hpGain*this.getLevel(slotId));
			CellGrid.setCellData(1,slotId,2,CellGrid.getCellData(1,slotId,2)+attackGain*this.getLevel(slotId));
			CellGrid.setCellData(1,slotId,3,CellGrid.getCellData(1,slotId,3)+defenceGain*this.getLevel(slotId));
			CellGrid.setCellData(1,slotId,4,CellGrid.getCellData(1,slotId,4)+expGain*this.getLevel(slotId));
			// Palette 1 multiplies health by 2.5, attack by 1.5 and experience by 2 (health 40
			// becomes 80 + 20 = 100). Palette 2 gives 4, 2 and 2.5, and palette 3 gives 6, 3 and
			// 3. Defence never scales, and any other palette is reset to 0.
			if(this.getPalette(slotId)==1) {
				CellGrid.setCellData(1,slotId,0,
					CellGrid.getCellData(1,slotId,0)*2+
					CellGrid.getCellData(1,slotId,0)/2);
				CellGrid.setCellData(1,slotId,1,
					CellGrid.getCellData(1,slotId,1)*2+
					CellGrid.getCellData(1,slotId,1)/2);
				CellGrid.setCellData(1,slotId,2,
					CellGrid.getCellData(1,slotId,2)+
					CellGrid.getCellData(1,slotId,2)/2);
				CellGrid.setCellData(1,slotId,4,
					CellGrid.getCellData(1,slotId,4)*2);
			} else if(this.getPalette(slotId)==2) {
				CellGrid.setCellData(1,slotId,0,CellGrid.getCellData(1,slotId,0)*4);
				CellGrid.setCellData(1,slotId,1,CellGrid.getCellData(1,slotId,1)*4);
				CellGrid.setCellData(1,slotId,2,CellGrid.getCellData(1,slotId,2)*2);
				CellGrid.setCellData(1,slotId,4,
					CellGrid.getCellData(1,slotId,4)*2+
					CellGrid.getCellData(1,slotId,4)/2);
			} else if(this.getPalette(slotId)==3) {
				CellGrid.setCellData(1,slotId,0,CellGrid.getCellData(1,slotId,0)*6);
				CellGrid.setCellData(1,slotId,1,CellGrid.getCellData(1,slotId,1)*6);
				CellGrid.setCellData(1,slotId,2,CellGrid.getCellData(1,slotId,2)*3);
				CellGrid.setCellData(1,slotId,4,CellGrid.getCellData(1,slotId,4)*3);
			} else {
				this.setPalette(slotId,(byte)0);
			}
			CellGrid.setCellData(1,slotId,5,-1);
		} else {
			// A prop starts in its standing action 12.
			if(code==5) {
				this.refresh(slotId,12,0);
			}
		}
	}
  
	/**
	 * For a prop, the level, palette and weight fields hold three candidate drop ids: a roll below
	 * 50 takes level, below 80 palette, and otherwise weight. Ids 0 to 14 switch to actions 16 to
	 * 26 in the pairing onRelease uses. The id then replaces the hit count in cell 0 for onRelease
	 * to read.
	 */
	public void chooseDrop(int slotId) {
		short item;
		int roll=GameUi.randomBetween(0,100);
		if(roll<50) {
			item=this.getLevel(slotId);
		} else if(roll<80) {
			item=this.getPalette(slotId);
		} else {
			item=this.getWeight(slotId);
		}
		if(item==0||
			item==1) {
			this.refresh(slotId,16,0);
		} else if(item==2||
			item==3) {
			this.refresh(slotId,17,0);
		} else if(item==4||
			item==6) {
			this.refresh(slotId,18,0);
		} else if(item==5||
			item==7) {
			this.refresh(slotId,19,0);
		} else if(item==8) {
			this.refresh(slotId,20,0);
		} else if(item==9) {
			this.refresh(slotId,21,0);
		} else if(item==10) {
			this.refresh(slotId,22,0);
		} else if(item==11) {
			this.refresh(slotId,23,0);
		} else if(item==12) {
			this.refresh(slotId,24,0);
		} else if(item==13) {
			this.refresh(slotId,25,0);
		} else if(item==14) {
			this.refresh(slotId,26,0);
		}
		CellGrid.setCellData(1,slotId,0,item);
	}

	public void setActiveCount(int count) {
		this.activeCount=count;
	}

	public int getActiveCount() {
		return this.activeCount;
	}

	/**
	 * Tests the slot's position, not its body box, against the rectangle given to setArea.
	 */
	public boolean isInsideArea(int slotId) {
		boolean isInArea=false;
		if(GameUi.inRect(this.getPosX(slotId),
				this.getPosY(slotId),
				this.areaX,
				this.areaY,
				this.areaWidth,
				this.areaHeight)) {
			isInArea=true;
		}
		return isInArea;
	}

	public void setArea(int x, int y, int width, int height) {
		this.areaX=x;
		this.areaY=y;
		this.areaWidth=width;
		this.areaHeight=height;
	}

	public int getEnergy() {
		return this.energy;
	}

	public void setEnergy(int value)
		{
		this.energy=value;
	}

	private MainCanvas game;
	/**
	 * Result of the last resolveMovement call, static and so shared by every instance.
	 */
	static int moveDx;
	static int moveDy;
	/**
	 * Ring cursor into the effects list, used by queueSprite.
	 */
	int spriteSlot;
	/**
	 * Awake monsters counted by onUpdate since the last clearActiveCount or setActiveCount.
	 */
	int activeCount;
	int areaX;
	int areaY;
	int areaWidth;
	boolean frozen;
	int areaHeight;
	boolean ready;
	int energy;
}
