/*
 * Splash sequence drawn one step per paint call, plus static exit screens and their key handlers.
 * paint dispatches on state and counts ticks: state 0 shows the game logo and a five-slot rating,
 * then after 15 ticks either moves to state 1 or, when soundPrompt is set, draws a prompt and
 * waits for handleGameKeys to call setMusicPlaying, which starts or stops the MIDI player and
 * moves on. State 1 holds a composed picture for 15 ticks, and state 2 steps through aniFrames
 * until finished is set. The static screen size, keysSwapped, backArrow and exitPage are shared by
 * the exit drawers and handlers, which end by calling platformRequest and exitGame on the midlet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class ShowLogo
{
	/**
	 * Loaded from /logo/0.png to /logo/11.png; index 0 is the centered backdrop of states 1 and 2,
	 * and rating slots below rating use image 2, the rest image 1.
	 */
	Image logoImages[];
	Image gameLogo;
	Image cpLogoImage;
	Image spLogoImage;
	/**
	 * Static so the static exit drawers use the size set by the most recent constructor call.
	 */
	static int screenHeight;
	static int screenWidth;
	/**
	 * Number of the five slots drawn with image 2; -1 drops the slots and centers image 3 alone.
	 */
	byte rating;

	/**
	 * 0, 1 and 2 pick the first, second and third screen in paint; other values draw nothing while
	 * tick still counts.
	 */
	byte state = 0;

	/**
	 * Index into aniFrames, raised every second drawThird call and held at the last entry.
	 */
	byte curAni = 0;

	int aniTick = 0;
	/**
	 * When false, every key handler swaps its left and right codes before matching.
	 */
	static boolean keysSwapped = true;

	/**
	 * Set once the sound prompt is drawn; handleGameKeys ignores keys until then.
	 */
	boolean readyToExit = false;
	/**
	 * Only set by drawThird, after more than 60 ticks of state 2.
	 */
	boolean finished = false;
	boolean soundPrompt = false;

	/**
	 * Stays null if the MIDI resource fails to load.
	 */
	Player bgmPlayer = null;
	static Image backArrow;

	// each entry: {image index, x, y}; 30 = CP logo, 31 = SP logo, -1 = nothing
	int aniFrames[][][] = {

	// 优先级由低到高排
	{{3, 14, 81},{4, 66, 87},},
	// 优先级由低到高排
	{{3, 14, 81+10},{4, 66, 87+10},},
	// 空背景
	{{-1},},
	{{5, 64, 68},},
	// 空背景
	{{-1},},
	{{5, 64, 68},{6,114,73},},
	{{6, 10, 73},{7,114,73},},
	{{7,10,73},{6, 114, 73},{5,64,68}},
	{{6, 10, 73},{7,114,73},},
	{{3, 64, 95},{5,115,70},},
	{{3, 64, 81},{5,12,70},},
	{{3, 64, 81},{5,115,70},},
	{{3, 64, 81},{30,12,90},},
	{{3, 64, 81},{30,12,81},{5,115,70},},
	{{3, 64, 81},{30,12,81},{31,115,90},},
	{{3, 64, 81},{30,12,81},{31,115,81},},

	};

	/**
	 * Page of the two-step exit dialog: 0 is the confirm page, any other value the second page;
	 * handleExitKeys sets it to 1 and nothing here resets it.
	 */
	static int exitPage = 0;

	/**
	 * Sets the shared statics first, then loads images and sound in separate try blocks so a
	 * missing sound still leaves the images; a failed image load is only logged and leaves that
	 * image and those after it null.
	 */
	public ShowLogo(int w, int h, int r, boolean swapped, boolean prompt)
	{
		screenWidth = w;
		screenHeight = h;
		rating = (byte) r;
		keysSwapped = swapped;
		soundPrompt = prompt;

		// Twelve slots, matching the file names 0 to 11 loaded below.
		logoImages = new Image[12];

		try
		{
			for (int i = 0; i < logoImages.length; i++)
				logoImages[i] = Image.createImage("/logo/" + i + ".png");

			gameLogo = Image.createImage("/logo/GameLogo.png");
			spLogoImage = Image.createImage("/logo/SPLogo.png");
			cpLogoImage = Image.createImage("/logo/CPLogo.png");

			backArrow = Image.createImage("/logo/back.png");
		}

		catch (Exception e)
		{
			System.out.println("ShowLogo Load Image Error");
		}

		try
		{
			bgmPlayer = Manager.createPlayer(
			                 (("").getClass()).getResourceAsStream("/logo/sound1.mid"),
		                 	 "audio/midi");
            // The player is realized before getControl, since MMAPI exposes controls only on a
            // realized player; level 50 is half of the 0 to 100 volume range.
            bgmPlayer.realize();

            VolumeControl volume = ((VolumeControl)bgmPlayer.getControl("VolumeControl"));
            volume.setLevel(50);
        }
		catch (Exception e)
		{
			System.out.println("ShowLogo Load mid Error");
		}
	}

	/**
	 * Drops every image reference, the frame table and the player; backArrow is static, so the
	 * exit drawers reload it on their next call. A MediaException from stop is printed and close
	 * still runs.
	 */
	public void release()
	{
		if(logoImages != null)
		{
			for(int i = 0; i < logoImages.length; i++)
				logoImages[i] = null;

			logoImages = null;
		}

		gameLogo = null;
		cpLogoImage = null;
		spLogoImage = null;

		aniFrames = null;

		backArrow = null;

		if(bgmPlayer != null)
		{
			  try
			  {
				  bgmPlayer.stop();
			  }
			  catch (MediaException e)
			 {
				  e.printStackTrace();
		     }
			  bgmPlayer.close();
			  bgmPlayer = null;
		}

		System.out.println("Destory");
	}

	/**
	 * Counts paint calls since the last state change; each transition resets it to 0.
	 */
	int tick = 0;

	public void paint(Graphics g)
	{
		switch (state)
		{
			case 0:
				drawFirst(g);
				break;
			case 1:
				drawSecond(g);
				break;
			case 2:
				drawThird(g);
				break;
		}

		// tick rises after drawing, so a screen's tick > 15 check first passes on its 17th paint.
		tick++;
	}

	private void drawFirst(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Centers the logo block vertically: with a 208 px screen, a 60 px logo and a 20 px image
		// 3, blockHeight is 90 and y = (208 - 90 - 30) / 2 = 44.
		int blockHeight = gameLogo.getHeight() + 10 + logoImages[3].getHeight();
		int y = (screenHeight - blockHeight - gameLogo.getHeight()/2) / 2;

		g.drawImage(gameLogo, screenWidth/2, y, Graphics.HCENTER | Graphics.TOP);

		// Row width is image 3, a 3 px gap, then five slots with 1 px between; widths 40 and 10
		// give 98, so on a 176 px screen x is 39 and slot i starts at 39 + 43 + 11i.
		int ratingWidth = logoImages[3].getWidth() + 3 + 5*logoImages[1].getWidth() + 5;
		int x = (screenWidth - ratingWidth) / 2;

		if(rating != -1)
		{
			for(int i = 0; i < 5; i++)
			{
				// Slots sit 10 px lower than image 3 in the same row.
				if(i < rating)
					g.drawImage(logoImages[2], x + logoImages[3].getWidth() + 3 + i*logoImages[1].getWidth() + i, y + gameLogo.getHeight() + 10 + 10, Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(logoImages[1], x + logoImages[3].getWidth() + 3 + i*logoImages[1].getWidth() + i, y + gameLogo.getHeight() + 10 + 10, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(logoImages[3], x, y + gameLogo.getHeight() + 10, Graphics.TOP | Graphics.LEFT);
		}
		else
			g.drawImage(logoImages[3], screenWidth/2, y + gameLogo.getHeight() + 10, Graphics.TOP | Graphics.HCENTER);

		if(tick > 15)
		{
			// Without a sound prompt the splash moves on by itself; with one it stays in state 0,
			// redrawing the prompt each paint, until setMusicPlaying is called.
			if(!soundPrompt)
				{state = 1; tick = 0;}

			else
				{
				readyToExit = true;
				g.drawImage(logoImages[8], screenWidth/2, screenHeight - logoImages[10].getHeight() - 5 - logoImages[9].getHeight() - logoImages[8].getHeight(), Graphics.TOP | Graphics.HCENTER);
				// Tiles image 9 across the screen; the extra tile covers the leftover width, e.g.
				// 176 / 16 + 1 = 12 tiles spanning 192 px.
				for(int i = 0; i < screenWidth/logoImages[9].getWidth() + 1; i++)
					g.drawImage(logoImages[9], i*logoImages[9].getWidth(), screenHeight - logoImages[10].getHeight() - 4 - logoImages[9].getHeight(), Graphics.TOP | Graphics.LEFT);

				// Images 10 and 11 trade corners with keysSwapped, in step with the left and right
				// swap in handleGameKeys.
				if(keysSwapped)
				{
					g.drawImage(logoImages[10], 2, screenHeight - logoImages[10].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
					g.drawImage(logoImages[11], screenWidth - logoImages[11].getWidth() - 2, screenHeight - logoImages[11].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawImage(logoImages[11], 2, screenHeight - logoImages[11].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
					g.drawImage(logoImages[10], screenWidth - logoImages[10].getWidth() - 2, screenHeight - logoImages[10].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private void drawSecond(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Image 3 is placed at the same offset as in the first aniFrames entry, so state 2 starts
		// from this picture.
		int x = (screenWidth - logoImages[0].getWidth())/2;
		int y = (screenHeight - logoImages[0].getHeight())/2;

		g.drawImage(logoImages[0], x, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(logoImages[3], x + 14, y + 81, Graphics.LEFT | Graphics.TOP);
		g.drawImage(logoImages[4], x + logoImages[3].getWidth() + 18, y + 87, Graphics.LEFT | Graphics.TOP);

		if(tick > 15)
			{state = 2; tick = 0;}
	}

	private void drawThird(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int x = (screenWidth - logoImages[0].getWidth())/2;
		int y = (screenHeight - logoImages[0].getHeight())/2;

		g.drawImage(logoImages[0], x, y, Graphics.LEFT | Graphics.TOP);

		// Entries draw in order, later ones on top; 30 and 31 map to the CP and SP logos, -1 draws
		// nothing and any other value indexes logoImages.
		for(int i = 0; i < aniFrames[curAni].length; i++)
		{
			if(aniFrames[curAni][i][0] != -1)
				if(aniFrames[curAni][i][0] == 30)
					g.drawImage(cpLogoImage, x + aniFrames[curAni][i][1], y + aniFrames[curAni][i][2], Graphics.LEFT | Graphics.TOP);
				else if(aniFrames[curAni][i][0] == 31)
					g.drawImage(spLogoImage, x + aniFrames[curAni][i][1], y + aniFrames[curAni][i][2], Graphics.LEFT | Graphics.TOP);
				else
					g.drawImage(logoImages[aniFrames[curAni][i][0]], x + aniFrames[curAni][i][1], y + aniFrames[curAni][i][2], Graphics.LEFT | Graphics.TOP);
		}

		aniTick++;
		// Each frame stays for two paint calls; the clamp holds curAni at 15, the last of the
		// sixteen entries.
		if(aniTick%2 == 0)
		{
			curAni++;
			curAni = (byte) (curAni>aniFrames.length-1?aniFrames.length-1:curAni);

			// This compares curAni with the entry count of its own frame; with the table above it
			// holds from curAni 2 (2 > 0), so finished is set on the 62nd drawThird call, the
			// first even aniTick after tick passes 60.
			if(curAni > aniFrames[curAni].length-1)
				if(tick > 60)
					{finished = true; }
		}
	}

	/**
	 * Acts only in state 0, so presses after the first are ignored; it moves to state 1 and starts
	 * the music when play is true, otherwise stops it.
	 */
	public void setMusicPlaying(boolean play)
	{
		if(state == 0)
		{
			state = 1;
			tick = 0;

			try
			{
				if(play)
					bgmPlayer.start();
				else
					bgmPlayer.stop();
            }
			catch (MediaException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets the clip to the full screen before drawing and reloads backArrow if release or a key
	 * handler cleared it. Three text lines sit at the center and 25 px above and below, and the
	 * two soft-key labels trade corners with keysSwapped.
	 */
	public static void drawExitPrompt(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if(backArrow == null)
		{
			try
			{
				backArrow = Image.createImage("/logo/back.png");
			}
			catch (Exception e)
			{
				System.out.println("DrawExit Load Image Error");
			}
		}

		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.drawImage(backArrow, screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);

		g.setColor(0xFFFFFF);

		g.drawString("你确定要访问", screenWidth/2, screenHeight/2 - 25, Graphics.TOP | Graphics.HCENTER);
		g.drawString("游戏频道并退", screenWidth/2, screenHeight/2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("出游戏吗？", screenWidth/2, screenHeight/2 + 25, Graphics.TOP | Graphics.HCENTER);

		if(keysSwapped)
		{
			g.drawString("确认", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
			g.drawString("返回", screenWidth - 2 - g.getFont().stringWidth("退出"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawString("返回", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
			g.drawString("确认", screenWidth - 2 - g.getFont().stringWidth("确认"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Page 0 asks to confirm exit with the yes label in red, on the left unless keys are swapped;
	 * any other page shows the back arrow and three lines about the game channel, with the confirm
	 * label in red.
	 */
	public static void drawExitPage(Graphics g)
	{
		if(exitPage == 0)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0xFFFFFF);
			g.drawString("确认退出", screenWidth/2, screenHeight/2, Graphics.TOP | Graphics.HCENTER);

			if(!keysSwapped)
			{
				g.setColor(0xFF0000);
				g.drawString("是", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);

				g.setColor(0xFFFFFF);
				g.drawString("否", screenWidth - 2 - g.getFont().stringWidth("否"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.setColor(0xFFFFFF);
				g.drawString("否", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);

				g.setColor(0xFF0000);
				g.drawString("是", screenWidth - 2 - g.getFont().stringWidth("否"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			if(backArrow == null)
				{
				try
				{
					backArrow = Image.createImage("/logo/back.png");
				}
				catch (Exception e)
				{
					System.out.println("DrawExit Load Image Error");
				}
				}

			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.drawImage(backArrow, screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);

			g.setColor(0xFFFFFF);
			g.drawString("更多精彩游戏", screenWidth/2, screenHeight/2 - 25, Graphics.TOP | Graphics.HCENTER);
			g.drawString("尽在游戏频道", screenWidth/2, screenHeight/2, Graphics.TOP | Graphics.HCENTER);
			g.drawString("wap.gamechannel.example", screenWidth/2, screenHeight/2 + 25, Graphics.TOP | Graphics.HCENTER);

			if(keysSwapped)
			{
				g.setColor(0xFF0000);
				g.drawString("确认", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);

				g.setColor(0xFFFFFF);
				g.drawString("退出", screenWidth - 2 - g.getFont().stringWidth("退出"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.setColor(0xFFFFFF);
				g.drawString("退出", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);

				g.setColor(0xFF0000);
				g.drawString("确认", screenWidth - 2 - g.getFont().stringWidth("确认"), screenHeight - 25, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Returns 0 when the dialog should close, 1 after exiting and -1 otherwise, including the
	 * right code on page 0, which only moves to page 1. On page 1, left, fire or keyG opens the
	 * game channel page and exits, and right exits without it.
	 */
	public static int handleExitKeys(int code, int left, int right, int fire, int keyG, CMidlet midlet)
	{
		// soft keys are mirrored when the layout is not swapped
		int temp = left;
		// After the swap, a press matching the caller's right code counts as left.
		if(!keysSwapped)
			{left = right; right = temp;}

		if(exitPage == 0)
		{
			// Clearing backArrow makes the next exit drawing load it again.
			if(code == fire || code == left || code == keyG)
				{backArrow = null; return 0;}
			else if(code == right)
				exitPage = 1;
		}
		else
		{
			if(code == fire || code == left || code == keyG)
			{
				// running is cleared and exitGame called whether or not platformRequest throws.
				try{
					midlet.platformRequest("http://wap.gamechannel.example");
					MainCanvas.running = false;
					midlet.exitGame();}catch(Exception e)
				{MainCanvas.running = false;midlet.exitGame();
					e.printStackTrace();
				};

				return 1;
			}
			else if(code == right)
				{MainCanvas.running = false;midlet.exitGame();return 1;}
		}

		return -1;
	}

	/**
	 * Single-page variant: left, fire or keyG opens the channel page and exits with 1, right
	 * closes the dialog with 0, and anything else returns -1.
	 */
	public static int handleExitKeysAlt(int code, int left, int right, int fire, int keyG, CMidlet midlet)
	{
		int temp = left;
		if (!keysSwapped)
			{ left = right; right = temp;}

		if (code == left || code == fire || code == keyG)
		{
			try
			{
				midlet.platformRequest("http://wap.gamechannel.example");
				MainCanvas.running = false;
				midlet.exitGame();
			}
			catch (Exception e)
			{
				MainCanvas.running = false;
				midlet.exitGame();

				e.printStackTrace();
			}

			return 1;
		}
		else if (code == right)
			{backArrow = null; return 0; }

		return -1;
	}

	/**
	 * Takes keyG before fire, unlike the static handlers. Returns true only for left, keyG or fire
	 * once readyToExit, after starting the music; right stops it and leaves state 0 but returns
	 * false, and before readyToExit every key is ignored.
	 */
	public boolean handleGameKeys(int code, int left, int right, int keyG, int fire)
	{
		int temp = left;
		if (!keysSwapped)
			{ left = right; right = temp;}

		if (readyToExit)
		{
			if (code == left  || code == keyG || code == fire)
				{setMusicPlaying(true); return true; }
			else if (code == right)
			{
				setMusicPlaying(false);
			}
		}

		return false;
	}

}
