import app.image.SpriteList;
import app.image.TileMap;

public class MonsterAi extends SpriteList {

	public MonsterAi(boolean multiLayer,MainCanvas game) {
		super(multiLayer);
		this.game=game;
	}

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
			if(this.getTypeOf(slot)==13) {
				this.refresh(slot,12,0);
			} else if(this.getTypeOf(slot)>=16) {
				int data=CellGrid.getCellData(1,slot,0);
				if(data==0||data==1) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				} else if(data==2||data==3) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				} else if(data==4||data==6) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				} else if(data==5||data==7) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				} else if(data==8) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				} else if(data==9) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				} else if(data==10) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				} else if(data==11) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				} else if(data==12) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				} else if(data==13) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				} else if(data==14) {
					this.game.listPanel.allocateSlot(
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
							(short)data);
				}
			this.setHidden(slot,true);
			}
		}
	}

	public void onUpdate(int slot) {
		short type=this.getCode(slot);
		if(type==1 ||
			type==2 ||
			type==3 ||
			type==4 ||
			type==6 ||
			type==7) {
			if((this.isInsideArea(slot)&&CellGrid.getCellData(1,slot,5)==-1)||
				(GameUi.inScreen(
						this.getPosX(slot)+this.getSignedY(slot)-TileMap.getOffsetX(),
						this.getPosY(slot)+this.getAnchorY(slot)-TileMap.getOffsetY(),
						this.getSpanX(slot),
						this.getSlot(slot))&&
				CellGrid.getCellData(1,slot,5)==-1)) {
				CellGrid.setCellData(1,slot,5,0);
			} else if(CellGrid.getCellData(1,slot,5)==-1) {
				return;
			}
			this.idleTicks++;
			int state=CellGrid.getCellValue(1,slot,0);
			int cell=CellGrid.getCellValue(1,slot,1);
			if(state==1) {
				if(cell==0) {
					this.setStep(slot,(byte)0,(byte)-4);
				} else if(cell==1) {
					this.setStep(slot,(byte)0,(byte)4);
				} else if(cell==2) {
					this.setStep(slot,(byte)-4,(byte)0);
				} else if(cell==3) {
					this.setStep(slot,(byte)4,(byte)0);
				}
			}
			if(CellGrid.getCellData(1,slot,0)<=0&&
				!this.game.menuController.isBusy()) {
				if(state!=6) {
					CellGrid.setCellLevel(this,1,slot,(byte)6);
					CellGrid.setCellData(1,slot,6,0);
				} else {
					CellGrid.setCellData(1,slot,6,CellGrid.getCellData(1,slot,6)+1);
					if(CellGrid.getCellData(1,slot,6)>20) {
						if(this.getWeight(slot)==1000) {
							if(this.game.mainScreen.isPurchased3()) {
								this.game.menuPanel.accumulate((
										CellGrid.getCellData(1,slot,4)+
										CellGrid.getCellData(1,slot,4)/2)*5);
							} else if(this.game.mainScreen.isPurchased2()) {
								this.game.menuPanel.accumulate((
										CellGrid.getCellData(1,slot,4)+
										CellGrid.getCellData(1,slot,4)/2)*2);
							} else {
								this.game.menuPanel.accumulate(
										CellGrid.getCellData(1,slot,4)+
										CellGrid.getCellData(1,slot,4)/2);
							}
						} else {
							if(this.game.mainScreen.isPurchased2()) {
								this.game.menuPanel.accumulate(CellGrid.getCellData(1,slot,4)*2);
							} else {
								this.game.menuPanel.accumulate(CellGrid.getCellData(1,slot,4));
							}
						}
						this.game.mainScreen.addScore(CellGrid.getCellData(1,slot,4));
						this.game.mainScreen.setKills(this.game.mainScreen.getKills()+1);
						this.setHidden(slot,true);
						this.game.mainScreen.addKillCount();
						if(type==1) {
							this.game.mainScreen.addStepCount();
						} else if(type==2) {
							this.game.mainScreen.addMoveCount();
						} else if(type==3) {
							this.game.mainScreen.addItemCount();
						} else if(type==4) {
							this.game.mainScreen.addBattleCount();
						}
					}
				}
			} else if((type==6||type==7)&&
					(CellGrid.getCellValue(3,0,0)==14||
					CellGrid.getCellValue(3,0,0)==15)&&
					CellGrid.getCellData(1,slot,5)>=5) {
				if(this.game.menuPanel.getPosX(0)>this.getPosX(slot)&&
						this.isFlipped(slot)) {
					CellGrid.refreshCell(this,(byte)1,slot,(byte)3);
				} else if(this.game.menuPanel.getPosX(0)<=this.getPosX(slot)&&
						!this.isFlipped(slot)) {
					CellGrid.refreshCell(this,(byte)1,slot,(byte)2);
				}
				CellGrid.setCellLevel(this,1,slot,(byte)11);
			} else {
				if(!this.tryEngage(slot)) {
					if(!this.game.menuController.isBusy()) {
						if(!this.advanceState(slot,type)) {
							this.chaseTarget(slot);
						}
					}
				}
			}
			this.tryAttackUnit(this,1,slot);
			this.moveAlongPath(
					1,
					slot,
					false,
					this.getDeltaX(slot),
					this.getDeltaY(slot),
					this.getPosX(slot),
					this.getPosY(slot),
					this.getSignedY(slot),
					this.getAnchorY(slot),
					this.getSpanX(slot),
					this.getSlot(slot));
		} else if(type==5&&(this.getTypeOf(slot)==12||this.getTypeOf(slot)==13)) {
			// the prop blocks its tile while it stands
			TileMap.setAttribute(this.getPosY(slot)/16,this.getPosX(slot)/16,(byte)1);
			if(this.game.menuPanel.getSpan(0)>0&&
				this.game.menuPanel.getBlock(0)>0&&
				GameUi.rectsCollide(
						this.game.menuPanel.getPosX(0)+this.game.menuPanel.getSignedX(0),
						this.game.menuPanel.getPosY(0)+this.game.menuPanel.getWidth(0),
						this.game.menuPanel.getSpan(0),
						this.game.menuPanel.getBlock(0),
						this.getPosX(slot)+this.getSignedY(slot),
						this.getPosY(slot)+this.getAnchorY(slot),
						this.getSpanX(slot),
						this.getSlot(slot))) {
				CellGrid.setCellData(1,slot,0,CellGrid.getCellData(1,slot,0)-1);
				if(this.getTypeOf(slot)!=13) {
					this.refresh(slot,13,0);
				}
				if(CellGrid.getCellData(1,slot,0)<=0) {
					this.chooseAction(slot);
					TileMap.setAttribute(this.getPosY(slot)/16,this.getPosX(slot)/16,(byte)0);
				}
				this.queueSprite(
						this.getPosX(slot)+GameUi.moveTowards(-20,20),
						this.getPosY(slot)-GameUi.moveTowards(0,40),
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

	public void clearIdle() {
		this.idleTicks=0;
	}

	public void clearIdleCounter() {
		this.idleTicks=0;
	}

	public void resetIdle() {
		this.idleTicks=0;
	}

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

	public boolean tryAttackUnit(SpriteList source, int layerId, int slotId) {
		boolean didAttack=false;
		int n1=source.getPosX(slotId)+source.getSignedX(slotId);
		int n2=source.getPosY(slotId)+source.getWidth(slotId);
		short n3=source.getSpan(slotId);
		short n4=source.getBlock(slotId);
		short n5=source.getCode(slotId);
		int n6=(this.game.menuPanel.getPosX(0)+this.game.menuPanel.getSignedY(0));
		int n7=(this.game.menuPanel.getPosY(0)+this.game.menuPanel.getAnchorY(0));
		short n8=this.game.menuPanel.getSpanX(0);
		short n9=this.game.menuPanel.getSlot(0);
		int n10=0;
		if(!this.game.menuPanel.isActionState()&&
			n3>2&&n4>2&&
			GameUi.rectsCollide(n1,n2,n3,n4,n6,n7,n8,n9)) {
			if(layerId==1) {
				int n12=CellGrid.getCellValue(1,slotId,0);
				if((n5==2&&n12==9)||
					(n5==6&&n12==10)||
					(n5==7&&n12==9)||
					((n5==6||n5==7)&&
					n12==13)) {
					if(source.isFlipped(slotId)) {
						CellGrid.refreshCell(this.game.menuPanel,(byte)3,0,(byte)3);
					} else {
						CellGrid.refreshCell(this.game.menuPanel,(byte)3,0,(byte)2);
					}
					CellGrid.setCellLevel(this.game.menuPanel,3,0,(byte)14);
				} else {
					CellGrid.setCellLevel(this.game.menuPanel,3,0,(byte)13);
				}
				this.queueSprite(
						this.game.menuPanel.getPosX(0)+GameUi.moveTowards(-20,20),
						this.game.menuPanel.getPosY(0)-GameUi.moveTowards(0,40),12,
						0,
						0,
						false,
						0,0,
						4,
						0);
				this.queueSprite(
						this.game.menuPanel.getPosX(0)+GameUi.moveTowards(-20,20),
						this.game.menuPanel.getPosY(0)-GameUi.moveTowards(0,40),12,
						0,
						0,
						false,
						0,
						0,
						GameUi.moveTowards(0,3),
						0);
				int n16=(int)(CellGrid.getCellData(1,slotId,2)-this.game.menuPanel.computeBonus());
				if((n10=n16) <= 0) {
					n10=1;
				}
			} else {
				if(layerId==4) {
					CellGrid.setCellLevel(
							this.game.menuPanel,
							3,
							0,
							(byte)13);
					if(n5==3) {
						this.queueSprite(
								this.game.menuPanel.getPosX(0)+GameUi.moveTowards(-20,20),
								this.game.menuPanel.getPosY(0)-GameUi.moveTowards(0,40),
								12,
								0,
								0,
								false,
								0,
								0,
								GameUi.moveTowards(0,3),
								0);
					} else {
						this.queueSprite(
								this.game.menuPanel.getPosX(0)+GameUi.moveTowards(-20,20),
								this.game.menuPanel.getPosY(0)-GameUi.moveTowards(0,40),
								12,
								0,
								0,
								false,
								0,
								0,
								3,
								0);
					}
					int n24 =(int)(source.getTag(slotId)-this.game.menuPanel.computeBonus());
					if((n10=n24) <= 0) {
						n10=1;
					}
				}
			}
			if(!this.frozen) {
				if(this.getEnergy()>15) {
					this.game.mainScreen.setFreezeTimer((short)30);
				}
				this.setEnergy(this.getEnergy()+15);
				CellGrid.setCellData(
						3,
						0,
						12,
						CellGrid.getCellData(3,0,12)-n10);
				this.game.mainScreen.showNumberPopup((short)(n10+GameUi.moveTowards(-(n10*20/100),n10*20/100)));
				if(CellGrid.getCellData(3,0,12)<=0) {
					CellGrid.setCellLevel(this.game.menuPanel,3,0,(byte)14);
				}
			}
			didAttack=true;
		}
		return didAttack;
	}

	public void setFrozen(boolean frozen) {
		this.frozen=frozen;
	}

	public boolean tryEngage(int slotId) {
		boolean didEngage=false;
		int n1=(this.game.menuPanel.getPosX(0)+this.game.menuPanel.getSignedX(0));
		int n2 =(this.game.menuPanel.getPosY(0)+this.game.menuPanel.getWidth(0));
		short n3=this.game.menuPanel.getSpan(0);
		short n4=this.game.menuPanel.getBlock(0);
		int n5=(this.getPosX(slotId)+this.getSignedY(slotId));
		int n6 =(this.getPosY(slotId)+this.getAnchorY(slotId));
		short n7=this.getSpanX(slotId);
		short n8=this.getSlot(slotId);
		int n9=CellGrid.getCellValue(1,slotId,0);
		int n10=CellGrid.getCellValue(3,0,0);
		short n11=this.getCode(slotId);
		int n12 =5;
		if(n3>0&&n4>0&&
			GameUi.rectsCollide(n1,n2,n3,n4,n5,n6,n7,n8)) {
			if(n10==11&&this.game.menuPanel.getPending()==-1) {
				this.game.menuPanel.setPending(slotId);
			}
			if((n11!=6&&n11!=7)||n9!=13) {
				if((n11!=6&&n11!=7)||CellGrid.getCellData(1,slotId,12)<n12) {
					if(n10!=7&&
						n10!=9&&
						(n10!=8||this.game.menuPanel.getModel(0)!=33)&&
						n10!=10&&
						n10!=16) {
						if(n10==12&&this.game.menuPanel.getModel(0)==38) {
							CellGrid.setCellLevel(this,1,slotId,(byte)4);
							this.setWeight(slotId,(short)0);
						} else {
							if(n9!=2&&n9!=3) {
								CellGrid.setCellLevel(this,1,slotId,(byte)(2+GameUi.moveTowards(0,2)));
								if(n10==4||
									n10==5||
									n10==6||
									n10==7) {
									CellGrid.setCellData(1,slotId,12,CellGrid.getCellData(1,slotId,12)+1);
								}
							}
							this.setWeight(slotId,(short)0);
						}
					} else {
						if(n10!=9) {
							if(this.game.menuPanel.isFlipped(0)) {
								CellGrid.refreshCell(this,(byte)1,slotId,(byte)3);
							} else {
								CellGrid.refreshCell(this,(byte)1,slotId,(byte)2);
							}
						}
						CellGrid.setCellLevel(this,1,slotId,(byte)4);
						if(n10==10||n10==16) {
							this.setWeight(slotId,(short)1000);
							if(this.game.mainScreen.isPurchased1()&&
								n11!=6&&
								n11!=7) {
								CellGrid.setCellData(1,slotId,0,0);
							}
						}
					}
				} else {
					CellGrid.setCellLevel(this,1,slotId,(byte)12);
					CellGrid.setCellData(1,slotId,12,CellGrid.getCellData(1,slotId,12)+1);
					if((n11==6&&
							CellGrid.getCellData(1,slotId,12)
							>=n12+8)||
							(n11==7&&
							CellGrid.getCellData(1,slotId,12)
							>=n12+4)) {
						CellGrid.setCellLevel(this,1,slotId,(byte)13);
						CellGrid.setCellData(1,slotId,12,0);
					}
					this.setWeight(slotId,(short)0);
				}
				int n13=(int)this.game.menuPanel.computeDamage();
				int n14=GameUi.absolute(n13)*20/100;
				int n15=GameUi.absolute(n13)+GameUi.moveTowards(-n14,n14)-CellGrid.getCellData(1,slotId,3);
				if(n15<=0) {
					n15=1;
				}
				if((n10==10||n10==16)&&
					this.game.menuPanel.getSelected()==slotId) {
					n15=n15*2;
				}
				if(n13<0) {
					this.game.startShake(5);
					this.game.mainScreen.addDamageText(
							this.getPosX(slotId)-TileMap.getOffsetX(),
							this.getPosY(slotId)-TileMap.getOffsetY()-60,
							-n15);
					this.queueSprite(
							this.getPosX(slotId)+GameUi.moveTowards(-20,20),
							this.getPosY(slotId)-GameUi.moveTowards(0,40),
							12,
							0,
							0,
							false,
							0,
							0,
							5,
							0);
				} else if(n13>0) {
					this.game.mainScreen.addDamageText(
							this.getPosX(slotId)-TileMap.getOffsetX(),
							this.getPosY(slotId)-TileMap.getOffsetY()-60,
							n15);
					this.queueSprite(
							this.getPosX(slotId)+GameUi.moveTowards(-20,20),
							this.getPosY(slotId)-GameUi.moveTowards(0,40),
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
				CellGrid.setCellData(
						1,
						slotId,
						0,
						CellGrid.getCellData(1,slotId,0)-n15/100);
				this.queueSprite(
						this.getPosX(slotId)+GameUi.moveTowards(-20,20),
						this.getPosY(slotId)-GameUi.moveTowards(0,40),
						12,
						0,
						0,
						false,
						0,
						0,
						GameUi.moveTowards(0,3),
						0);
				if(n10!=4&&n10!=5&&n10!=6) {
					if(n10==7) {
						if(this.game.mainScreen.getScene()==0) {
							CellGrid.setCellData(3,0,13,CellGrid.getCellData(3,0,13)+15);
						} else {
							CellGrid.setCellData(
									3,
									0,
									13,
									CellGrid.getCellData(3,0,13)+5);
						}
					} else if((n10==10||n10==16)&&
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
			if(n9==2||
				n9==3||
				n9==4||
				((n11==6||n11==7)&&
				n9==12)||
				((n11==6||n11==7)&&
				n9==13)) {
				didEngage=true;
			} else {
				if((n11==6||n11==7)&&n9==1) {
					CellGrid.setCellData(1,slotId,12,0);
				}
				if((CellGrid.getCellValue(3,0,0)!=10&&
					CellGrid.getCellValue(3,0,0)!=16)&&
						this.getSpan(slotId)==1&&
						this.getBlock(slotId)==1&&
						((this.game.menuPanel.isFlipped(0)&&
								!this.isFlipped(slotId)&&
								this.game.menuPanel.getPosX(0)>this.getPosX(slotId))||
								((!this.game.menuPanel.isFlipped(0)&&
								this.isFlipped(slotId)&&
								this.game.menuPanel.getPosX(0)<this.getPosX(slotId))))) {
					this.game.menuPanel.setTarget(slotId);
				} else {
					if(this.game.menuPanel.getTarget()==slotId) {
						this.game.menuPanel.setTarget(-1);
					}
				}
			}
		}
		return didEngage;
	}

	public boolean isTargetInRange(int slotId) {
		boolean inRange=false;
		int n1=this.game.menuPanel.getPosX(0);
		int n2=(this.getSpanX(slotId)>>1);
		int n3 =(this.game.menuPanel.getPosY(0)+this.game.menuPanel.getAnchorY(0));
		short n4=this.game.menuPanel.getSlot(0);
		int n5=(this.getPosX(slotId)+this.getSignedY(slotId));
		short n6=this.getSpanX(slotId);
		int n7=this.getPosY(slotId);
		if(GameUi.inRange(n7,n3,n3+n4)) {
			if(GameUi.inRange(n5,n1-n2,n1+n2)||
				GameUi.inRange(n5+n6,n1-n2,n1+n2)) {
				if(CellGrid.getCellData(1,slotId,6)==0) {
					if(GameUi.moveTowards(0,2)==0) {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)0);
					} else {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)1);
					}
					CellGrid.setCellData(1,slotId,6,10);
				}
			} else {
				if(this.isFlipped(slotId)) {
					if(GameUi.inRange(n1,
							n5-CellGrid.getCellData(1,slotId,9+CellGrid.getCellData(1,slotId,13)),
							n5)) {
						inRange=true;
					}
				} else {
					if(GameUi.inRange(n1,
							n5,
							n5+n6+CellGrid.getCellData(1,slotId,9+CellGrid.getCellData(1,slotId,13)))) {
						inRange=true;
					}
				}
			}
		}
		return inRange;
	}
  
	public boolean advanceState(int slotId, int state) {
		boolean didAdvance=false;
		if(CellGrid.getCellData(1,slotId,5)==0) {
			CellGrid.setCellData(1,slotId,13,GameUi.moveTowards(0,CellGrid.getCellData(1,slotId,7)));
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
			if(state==1) {
				if(this.getType(slotId)==1&&
					(this.getModel(slotId)==36||
					this.getModel(slotId)==38||
					this.getModel(slotId)==40)) {
					this.queueSprite(
							this.getPosX(slotId),
							this.getPosY(slotId),
							state,
							0,
							0,
							this.isFlipped(slotId),
							0,
							0,
							12,
							CellGrid.getCellData(1,slotId,2));
				}
			} else if(state==2) {
			} else if(state==3) {
				if(this.getModel(slotId)==26) {
					this.queueSprite(
							this.getPosX(slotId),this.getPosY(slotId),
							state,
							0,
							0,
							this.isFlipped(slotId),
							0,
							0,
							8,
							CellGrid.getCellData(1,slotId,2));
				}
			} else if(state==4) {
				if(this.getModel(slotId)==15) {
					this.queueSprite(
							this.getPosX(slotId),
							this.getPosY(slotId),
							state,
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
			CellGrid.setCellData(1,slotId,5,CellGrid.getCellData(1,slotId,5)+1);
			if(CellGrid.getCellData(1,slotId,5)>20) {
				CellGrid.setCellData(1,slotId,5,0);
			}
			didAdvance=true;
		}
		return didAdvance;
	}

	public void chaseTarget(int slotId) {
		int n1=this.game.menuPanel.getPosX(0);
		int n2=this.game.menuPanel.getPosY(0);
		int n3=this.getPosX(slotId);
		int n4=this.getPosY(slotId);
		int n5=8;
		int n6=(this.game.menuPanel.getPosX(0)+this.game.menuPanel.getSignedY(0));
		int n7=(this.game.menuPanel.getPosY(0)+this.game.menuPanel.getAnchorY(0));
		short n8=this.game.menuPanel.getSpanX(0);
		short n9=this.game.menuPanel.getSlot(0);
		int n10=(this.getPosX(slotId)+this.getSignedY(slotId));
		int n11=(this.getPosY(slotId)+this.getAnchorY(slotId));
		short n12=this.getSpanX(slotId);
		short n13=this.getSlot(slotId);
		short n14=this.getCode(slotId);
		if((!(n14==6||n14==7)||
				GameUi.rectsCollide(n6,n7,n8,n9,n10,n11,n12,n13))&&
				this.game.menuPanel.isFlipped(0)!=this.isFlipped(slotId)) {
			if(GameUi.inRange(n2,n4-(n5<<1),n4+(n5<<1))) {
				if(CellGrid.getCellData(1,slotId,6)<=0) {
					if(n1>n3) {
						CellGrid.refreshCell(this,(byte)1,slotId,(byte)3);
					} else {
						CellGrid.refreshCell(this,(byte)1,slotId,(byte)2);
					}
					if(this.hasTileFlag(
							this.getPosX(slotId),
							this.getPosY(slotId)+this.getAnchorY(slotId)+this.getSlot(slotId)+8,
							1)) {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)0);
					} else if(this.hasTileFlag(
							this.getPosX(slotId),
							this.getPosY(slotId)+this.getAnchorY(slotId)-8,
							1)) {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)1);
					} else if(GameUi.moveTowards(0,2)==0) {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)0); } else {
						CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)1);
					}
					CellGrid.setCellData(1,slotId,6,10);
				 }
			} else {
				if(this.isFlipped(slotId)) {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)2);
				} else {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)3);
				}
				if(CellGrid.getCellData(1,slotId,6)<=0) {
					if(!GameUi.inRange(n3,n1-(n5<<1),n1+(n5<<1))) {
						if(n1>n3) {
							CellGrid.refreshCell(this,(byte)1,slotId,(byte)3);
						} else {
							CellGrid.refreshCell(this,(byte)1,slotId,(byte)2);
						}
					} else {
						CellGrid.setCellData(
								1,
								slotId,
								6,
								GameUi.moveTowards(15,CellGrid.getCellData(1,slotId,8)));
					}
				}
				CellGrid.setCellLevel(this,1,slotId,(byte)1);
			}
			if(CellGrid.getCellData(1,slotId,6)>0) {
				CellGrid.setCellData(1,slotId,6,CellGrid.getCellData(1,slotId,6)-1);
			}
		} else {
			if(GameUi.inRange(n2,n4-n5,n4+n5)) {
				if(n1>n3) {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)3);
				} else {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)2);
				}
			} else {
				if(n1>n3&&
					this.isFlipped(slotId)) {
					CellGrid.refreshCell(this,(byte)1,slotId,(byte)3);
				} else {
					if(n1<=n3&&
						!this.isFlipped(slotId)) {
						CellGrid.refreshCell(this,(byte)1,slotId,(byte)2);
					}
				}
				if(n2>n4) {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)1);
				} else {
					CellGrid.setCellStep(this,1,slotId,(byte)1,(byte)0);
				}
			}
		}
	}

	public void moveAlongPath(int layer,
		int slotId,
		boolean moveIndependent,
		int deltaX,
		int deltaY,
		int posX,
		int posY,
		int signedX,
		int signedY,
		int width,
		int height) {
		int n1=deltaX;
		int n2=deltaY;
		int n3=posX+signedX;
		int n4=n3+width;
		int n5=posY+signedY;
		int n6=n5+height;
		int n7=0;
		int n8=0;
		int n9=0;
		int n10=0;
		int n11=0;
		// the move is split into steps of at most 15 pixels so every step is checked against the tiles
		int n12=(GameUi.absolute(n1)%15)==0?
				(GameUi.absolute(n1)/15):
				(GameUi.absolute(n1)/15+1);
		int n13=(GameUi.absolute(n2)%15)==0?
				(GameUi.absolute(n2)/15):
				(GameUi.absolute(n2)/15+1);
		while (n12!=0||n13!=0) {
			if(n12>0) {
				if(n7==0&&
					(n1%15)!=0) {
					n8=n1%15;
				} else {
					if(n1>0) {
						n8=15;
					} else {
						if(n1<0) {
							n8=-15;
						}
					}
				}
				n12--;
			} else {
				n8=0;
			}
			if(n13>0) {
				if(n7==0&&
					(n2%15)!=0) {
					n9=n2%15;
				} else {
					if(n2>0) {
						n9=15;
					} else {
						if(n2<0) {
							n9=-15;
						}
					}
				}
				n13--;
			} else {
				n9=0;
			}
			MonsterAi.moveDx=0;
			MonsterAi.moveDy=0;
			this.resolveMovement(n8,n9,n3,n5,n4,n6,moveIndependent);
			n10+=MonsterAi.moveDx;
			n3+=MonsterAi.moveDx;
			n4+=MonsterAi.moveDx;
			n11+=MonsterAi.moveDy;
			n5+=MonsterAi.moveDy;
			n6+=MonsterAi.moveDy;
			if(MonsterAi.moveDx!=n8) {
				n12=0;
			}
			if(MonsterAi.moveDy!=n9) {
				n13=0;
			}
			n7++;
		}
		if(layer==0) {
			this.game.listPanel.setStep(slotId,(byte)n10,(byte)n11);
		} else if(layer==2) {
			this.game.sidePanel.setStep(slotId,(byte)n10,(byte)n11);
		} else if(layer==1) {
			this.game.optionsPanel.setStep(slotId,(byte)n10,(byte)n11);
		} else if(layer==3) {
			this.game.menuPanel.setStep(slotId,(byte)n10,(byte)n11);
		} else if(layer==4) {
			this.game.infoPanel.setStep(slotId,(byte)n10,(byte)n11);
		}
	}

	public void resolveMovement(int deltaX, int deltaY, int left, int top, int right, int bottom, boolean avoidBorders)
		{
		int n1=15;
		MonsterAi.moveDx=deltaX;
		MonsterAi.moveDy=deltaY;
		if(avoidBorders) {
			if(MonsterAi.moveDx<0&&
				left+MonsterAi.moveDx<TileMap.getOffsetX()) {
				MonsterAi.moveDx=-(left&n1)+1;
			} else {
				if(MonsterAi.moveDx>0&&
					right+MonsterAi.moveDx>TileMap.getOffsetX()+GameUi.SCREEN_WIDTH) {
					MonsterAi.moveDx=MonsterAi.moveDx-(right+MonsterAi.moveDx&n1)-1;
				}
			}
		}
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
			if(this.isPathBlocked(top+MonsterAi.moveDy,left,right,n1,1)) {
				MonsterAi.moveDy=-(top&n1)+1;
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
				if(this.isPathBlocked(bottom+MonsterAi.moveDy,left,right,n1,1)) {
					MonsterAi.moveDy=MonsterAi.moveDy-(bottom+MonsterAi.moveDy&n1)-1;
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
			if(this.isColumnBlocked(left+MonsterAi.moveDx,top,bottom,n1,1)) {
				MonsterAi.moveDx=-(left&n1)+1;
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
				if(this.isColumnBlocked(right+MonsterAi.moveDx,top,bottom,n1,1)) {
					MonsterAi.moveDx=MonsterAi.moveDx-(right+MonsterAi.moveDx&n1)-1;
				}
			}
		}
	}

	public boolean isPathBlocked(int y, int startX, int endX, int step, int flagId) {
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

	public boolean hasTileFlag(int posX, int posY, int flagId) {
		boolean hasFlag=false;
		if(TileMap.getAttribute(posX,posY)==flagId) {
			hasFlag=true;
		}
		return hasFlag;
	}

	public void queueSprite(int posX,
		int posY,
		int type,
		int tier,
		int size,
		boolean flipped,
		int cellLevel,
		int cellData,
		int cellState,
		int cellAngle) {
		this.game.infoPanel.insertItem(this.spriteSlot,
			posX,posY,
			(short)type,
			(byte)tier,(byte)size,flipped,
			"n",
			(byte)cellLevel,
			(byte)cellData,
			(byte)cellState,
			(short)cellAngle);
		this.spriteSlot++;
		if(this.spriteSlot>=this.game.infoPanel.getLength()) {
			this.spriteSlot=0;
		}
	}

	public void resetState() {
		MonsterAi.moveDx=0;
		MonsterAi.moveDy=0;
		this.spriteSlot=0;
		this.idleTicks=0;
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

	public void applyStatGain(int slotId)
		{
		int n1=0;
		int n2=0;
		int n3=0;
		int n4=0;
		short n5=this.getCode(slotId);
		if(n5==1||
			n5==2||
			n5==3||
			n5==4||
			n5==6||
			n5==7) {
			if(n5==1) {
				if(this.getType(slotId)==0) {
					n1=CellGrid.getPatternValue(3,0,4,0);
					n2=CellGrid.getPatternValue(3,0,4,1);
					n3=CellGrid.getPatternValue(3,0,4,2);
					n4=CellGrid.getPatternValue(3,0,5,0);
				} else {
					n1=CellGrid.getPatternValue(3,0,6,0);
					n2=CellGrid.getPatternValue(3,0,6,1);
					n3=CellGrid.getPatternValue(3,0,6,2);
					n4=CellGrid.getPatternValue(3,0,7,0);
				}
			} else if(n5==2) {
				n1=CellGrid.getPatternValue(3,0,8,0);
				n2=CellGrid.getPatternValue(3,0,8,1);
				n3=CellGrid.getPatternValue(3,0,8,2);
				n4=CellGrid.getPatternValue(3,0,9,0);
			} else if(n5==3) {
				n1=CellGrid.getPatternValue(3,0,10,0);
				n2=CellGrid.getPatternValue(3,0,10,1);
				n3=CellGrid.getPatternValue(3,0,10,2);
				n4=CellGrid.getPatternValue(3,0,11,0);
			} else if(n5==4) {
				n1 =CellGrid.getPatternValue(3,0,12,0);
				n2=CellGrid.getPatternValue(3,0,12,1);
				n3=CellGrid.getPatternValue(3,0,12,2);
				n4=CellGrid.getPatternValue(3,0,13,0);
			} else if(n5==6) {
				n1=CellGrid.getPatternValue(3,0,14,0);
				n2=CellGrid.getPatternValue(3,0,14,1);
				n3=CellGrid.getPatternValue(3,0,14,2);
				n4=CellGrid.getPatternValue(3,0,15,0);
			} else if(n5==7) {
				n1=CellGrid.getPatternValue(3,0,16,0);
				n2=CellGrid.getPatternValue(3,0,16,1);
				n3=CellGrid.getPatternValue(3,0,16,2);
				n4=CellGrid.getPatternValue(3,0,17,0);
			}
			CellGrid.setCellData(1,slotId,0,CellGrid.getCellData(1,slotId,0)+n1*this.getLevel(slotId));
			CellGrid.setCellData(1,slotId,1,CellGrid.getCellData(1,slotId,1)+n1*this.getLevel(slotId));
			CellGrid.setCellData(1,slotId,2,CellGrid.getCellData(1,slotId,2)+n2*this.getLevel(slotId));
			CellGrid.setCellData(1,slotId,3,CellGrid.getCellData(1,slotId,3)+n3*this.getLevel(slotId));
			CellGrid.setCellData(1,slotId,4,CellGrid.getCellData(1,slotId,4)+n4*this.getLevel(slotId));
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
				this.setColor(slotId,(byte)0);
			}
			CellGrid.setCellData(1,slotId,5,-1);
		} else {
			if(n5==5) {
				this.refresh(slotId,12,0);
			}
		}
	}
  
	public void chooseAction(int slotId) {
		short nextPattern;
		int n1=GameUi.moveTowards(0,100);
		if(n1<50) {
			nextPattern=this.getLevel((byte)slotId);
		} else if(n1<80) {
			nextPattern=this.getPalette((byte)slotId);
		} else {
			nextPattern=this.getWeight((byte)slotId);
		}
		if(nextPattern==0||
			nextPattern==1) {
			this.refresh(slotId,16,0);
		} else if(nextPattern==2||
			nextPattern==3) {
			this.refresh(slotId,17,0);
		} else if(nextPattern==4||
			nextPattern==6) {
			this.refresh(slotId,18,0);
		} else if(nextPattern==5||
			nextPattern==7) {
			this.refresh(slotId,19,0);
		} else if(nextPattern==8) {
			this.refresh(slotId,20,0);
		} else if(nextPattern==9) {
			this.refresh(slotId,21,0);
		} else if(nextPattern==10) {
			this.refresh(slotId,22,0);
		} else if(nextPattern==11) {
			this.refresh(slotId,23,0);
		} else if(nextPattern==12) {
			this.refresh(slotId,24,0);
		} else if(nextPattern==13) {
			this.refresh(slotId,25,0);
		} else if(nextPattern==14) {
			this.refresh(slotId,26,0);
		}
		CellGrid.setCellData(1,slotId,0,nextPattern);
	}

	public void setIdleTicks(int idleTicks) {
		this.idleTicks=idleTicks;
	}

	public int getIdleTicks() {
		return this.idleTicks;
	}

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
	static int moveDx;
	static int moveDy;
	int spriteSlot;
	int idleTicks;
	int areaX;
	int areaY;
	int areaWidth;
	boolean frozen;
	int areaHeight;
	boolean ready;
	int energy;
}
