/*
 * Runs the title screen, which first waits for any key and then shows a one-line menu of six
 * entries that the left and right keys cycle through. Choosing an entry starts a new game or
 * pushes a child screen (save slots, volume slider, credits, help or exit prompt) with this screen
 * as its listener. onConfirm and onCancel tell these children apart by identity. onShow must run
 * before the menu is used, because it builds the slot panels, particles and animation and, only
 * once per process, the sound prompt. Once a game is chosen, `leaving` makes the next onKey call
 * replace all screens with the game screen, and onDispose releases everything onShow created.
 */
package game.core;

import app.effect.Flame;
import app.game.GameCanvas;
import app.game.SpriteListener;
import app.game.SpriteSet;
import app.ui.Dialog;
import app.ui.Menu;
import app.ui.ScrollText;
import app.ui.SelectionMenu;
import app.ui.widget.InfoPanel;
import app.ui.widget.PercentSlider;

import javax.microedition.lcdui.Graphics;

public final class TitleScreen extends app.game.GameScreen implements SpriteListener
{
	public static TitleScreen instance;
	/**
	 * Set in onShow and cleared by the first nonzero key or by any touch.
	 */
	static boolean anyKeyPending;
	
	Menu volumeMenu;
	/**
	 * Holds the slot index for each slot that has save data and -1 for each empty slot. onShow
	 * always makes three entries.
	 */
	int[] slotStatus;
	/**
	 * Maps each displayed menu position to an openScreen case. The order is identity, so position
	 * n opens case n.
	 */
	byte[] menuOrder;
	Dialog slotDialog, introDialog;
	
	PercentSlider volumeSlider;

	/**
	 * Only cases 0 to 5 do anything, and any other index is ignored.
	 */
	private void openScreen(int index)
	{
		switch( index )
		{
		case 0:
			// Start a new game
			BattleGame.pendingSlot = -1;
			setSoftKeys( (byte)-1, (byte)-1 );
			ActionHandler.openFadeScreen( 0, 8, true );
			// The next onKey call sees this flag and swaps in the game screen.
			leaving = true;
			break;
			
		case 1:
			// Show load game sub-screen
			slotMenu = new Menu( 0, 0, BattleGame.screenWidth, BattleGame.screenHeight, (byte)0 );
			slotMenu.setSoftKeys( (byte)0, (byte)1 );
			slotMenu.setTitle( Strings.menuLabels[ 1 ] );
			slotMenu.addItems( saveSlots );
			slotMenu.layoutAndShow( false );
			slotDialog = new Dialog( slotMenu );
			// The listener makes a confirm on this dialog reach the slotDialog branch of
			// onConfirm.
			slotDialog.listener = this;
			GameCanvas.instance.pushScreen( slotDialog, false );
			break;
			
		case 2:
			// Show slider sub-screen
			volumeMenu = null;
			volumeMenu = new Menu( 0, 0, BattleGame.screenWidth, BattleGame.screenHeight, (byte)0 );
			// The confirm key is hidden, so only cancel leaves, and onCancel saves settings on
			// that path.
			volumeMenu.setSoftKeys( (byte)-1, (byte)1 );
			volumeMenu.listener = this;
			volumeMenu.setTitle( Strings.menuLabels[ 2 ] );
			volumeMenu.addItem( volumeSlider );
			volumeMenu.layoutAndShow( false );
			GameCanvas.instance.pushScreen( volumeMenu, false );
			break;
			
		case 3:
			// Show credits sub-screen
			helpScreen = null;
			helpScreen = new SelectionMenu( 0, 0, BattleGame.screenWidth, BattleGame.screenHeight );
			helpScreen.listener = this;
			helpScreen.setSoftKeys( (byte)-1, (byte)1 );
			ScrollText scroll;
			scroll = new ScrollText( 0, 0, 0, 0 );
			helpScreen.addItem( Strings.menuLabels[ 3 ], scroll );
			scroll.setText( "开发制作：星河工作室\n本游戏android版本由云端互动技术支持并代理发行" );
			GameCanvas.instance.pushScreen( helpScreen, false );
			break;
			
		case 4:
			// Show help sub-screen
			helpScreen = null;
			helpScreen = new SelectionMenu( 0, 0, BattleGame.screenWidth, BattleGame.screenHeight );
			helpScreen.listener = this;
			helpScreen.setSoftKeys( (byte)-1, (byte)1 );
			scroll = new ScrollText( 0, 0, 0, 0 );
			helpScreen.addItem( Strings.menuLabels[ 4 ], scroll );
			scroll.setText( 
					  "操作说明：\n方向键、数字键2、4、6、8：\n 光标/人物的上、左、右、下移动\n左功能键、确认键、数字键5：\n 选择/对话互动\n右功能键：取消/返回\n【触摸屏操作】\n非战斗状态时，点击屏幕可进行人物移动，选择NPC，对话等操作\n不同屏幕区域对应不同的数字键值，参照下图：\n1       2       3\n4       5       6\n7       8       9\n星       0        井\n"
					  );
			GameCanvas.instance.pushScreen( helpScreen, false );
			break;
			
		case 5:
			// Show exit game sub-screen
			exitDialog = new Dialog( Strings.exitTitle, new String[] { Strings.exitOption1, Strings.exitOption2 } );
			exitDialog.listener = this;
			exitDialog.setSoftKeys( (byte)0, (byte)-1 );
			GameCanvas.instance.pushScreen( exitDialog, false );
			break;
		}
	}
	
	/**
	 * Returns true for the first half of each cycle of `limit` calls. With 20, calls 1 to 10
	 * return true, 11 to 19 false, and call 20 returns false and resets the counter.
	 */
	private boolean tickBlink( int limit )
	{
		boolean state = false;
		
		if( ++toggleCounter <= limit >> 1 )
		{
			// Whether in "on" state
			state = true;
		}
		else if( toggleCounter >= limit )
		{
			// Reset counter
			toggleCounter = 0;
		}
		return state;
	}
	
	@Override
	public final void onConfirm( app.game.GameScreen screen )
	{
		if ( screen == introDialog )
		{
			GameCanvas.instance.popScreen( false ); // 隐藏screen
			// The slider is built only after the prompt closes, so it picks up the volume chosen
			// there.
			volumeSlider = new PercentSlider( Strings.volumeTitle, BattleGame.getVolume() );
			ActionHandler.playSound( "title", -1 );
		}
		else if( screen == exitDialog )
		{
			// Whether to exit game
			if ( exitDialog.getSelection() == 0 )
			{
				GameCanvas.instance.stopRunning();
			}
			GameCanvas.instance.popScreen( false );
		}
		else if( screen == slotDialog )
		{
			int selectedSlot = slotDialog.getSelection();
			
			// The -1 check must come first, so that slotStatus is never indexed with -1.
			if( selectedSlot != -1 && slotStatus[ selectedSlot ] != -1 ) // Is this an existing slot?
			{
				BattleGame.pendingSlot = (byte)selectedSlot;
				GameCanvas.instance.popScreen( false );
				ActionHandler.openFadeScreen( 0, 8, true );
				leaving = true;
			}
			else
			{
				// Empty slot: show a warning
				screen = new Dialog( Strings.slotWarning, null, (byte)0, (byte)-1, (byte)0, 0, 0 );
				GameCanvas.instance.pushScreen( screen, true );
				screen.listener = this;
			}
			// No garbage collection on this path
			return;
		}
		else if( screen == deleteDialog )
		{
			// The slot to delete is the one currently selected in the load dialog.
			int slot = slotDialog.getSelection();
			
			saveSlots[ slot ].setLines( new String[] { Strings.emptySlotLabel, "", "" } );
			// Marking the slot empty makes a later load attempt show the warning.
			slotStatus[ slot ] = -1;
			BattleGame.clearSaveSlot( slot );
			GameCanvas.instance.popScreen( false );
		}
		else if( screen == this )
		{
			// Same as the select key
			onKey( 25 );
		}
		else if( screen.leftSoftKey != -1 )
		{
			GameCanvas.instance.popScreen( false );
		}
		
		System.gc();
	}

	//// Perform any necessary canvas painting
	@Override
	public final void paintContent( Graphics g )
	{
		g.setClip( 0, 0, width, height );
		g.setColor( 0 );
		g.fillRect( 0, 0, width, height );		
			
		// Paint logo
		if( ImageRes.imgTitle != null )
		{
			// Anchor 3 is HCENTER|VCENTER, which centres the logo on the screen.
			g.drawImage( ImageRes.imgTitle, width >> 1, height >> 1, 3 );
		}
		
		// Paint splash
		if ( ++pulseTimer < 8 )
		{
			if( ImageRes.imgFireChange != null )
			{
				g.setClip(0, height - 117, width, 117);
				// Because + binds tighter than >>, y is (height + logo height) / 2, which with
				// anchor 33 (HCENTER|BOTTOM) lines the flash up with the bottom of the centred
				// logo.
				g.drawImage( ImageRes.imgFireChange, width >> 1, height + ImageRes.imgTitle.getHeight() >> 1, 33 );
			}
		}
		else if ( pulseTimer > 16 )
		{
				pulseTimer = 0;
		}
		
		// Paint flame particles
		if( particles != null )
		{
			int i, len;
			
			len = particles.length;
			for( i = 0; i < len; ++i )
			{
				particles[ i ].draw( g );
			}
		}
		
		// Paint animation
		if ( animation != null )
		{
			// Draw two frames of the animation side by side
			g.setClip( offsetX + 0, offsetY + 50, 60, 60 );
			animation.drawFrame( animation.frameIndex, offsetX + 30, offsetY + 90, g );
			// The second frame runs two ahead and wraps, for example with 6 frames index 5 shows
			// frame 1.
			animation.drawFrame( (byte)( animation.frameIndex + 2 >= animation.frameCount ? animation.frameIndex + 2 - animation.frameCount : animation.frameIndex + 2 ), offsetX + 215, offsetY + 118, g );
			animation.advanceLooped( 120L );
		}
		// From here on, drawing is clipped to the lower half of the screen.
		g.setClip( 0, height >> 1, width, height >> 1 );
		// Skip keypress dialog
		if( anyKeyPending )
		{
			if( !tickBlink( 20 ) )
			{
				// The prompt is drawn only in the false half of the cycle, which makes it blink.
				GameCanvas.drawOutlinedText( "按任意键继续", width >> 1, height - ( GameCanvas.fontHeight << 1 ), 0xffffff, 0, 33, g );
			}
		}
		else
		{
			// Paint main menu text
			if( ImageRes.imgSelector != null )
			{
				// Anchor 24 (RIGHT|TOP) puts the image left of centre, and the mirrored copy
				// (transform 2, anchor LEFT|TOP) fills the right half.
				g.drawImage( ImageRes.imgSelector, width >> 1, height - GameCanvas.fontHeight * 3, 24 );
				g.drawRegion( ImageRes.imgSelector, 0, 0, 77, 27, 2, width >> 1, height - GameCanvas.fontHeight * 3, 20 );
			}
			
			GameCanvas.drawOutlinedText( Strings.menuLabels[ selectedIndex ], width >> 1, 
										 height - GameCanvas.fontHeight * 3 + ( 27 - GameCanvas.fontHeight >> 1 ), 0xffffff, 0, 17, g );
			
			// Paint arrows
			int i = 0;
			
			// For counts 1 to 9 of each 21-paint cycle, the arrows move 4 pixels outward, which
			// makes them pulse.
			if ( ++blinkTimer < 10 )
			{
				i = 4;
			}
			else if( blinkTimer > 20 )
			{
				blinkTimer = 0;
			}
			
			// (width - labelWidth) / 2 is the left edge of the label area; the arrows sit 12 px
			// outside it.
			g.drawImage( ImageRes.imgLeftRight[ 0 ], ( width - labelWidth >> 1 ) - 12 - i, height - GameCanvas.fontHeight * 3 + 5, 24 );
			g.drawImage( ImageRes.imgLeftRight[ 1 ], i + ( width + labelWidth >> 1 ) + 12, height - GameCanvas.fontHeight * 3 + 5, 20 );
		}
	}

	@Override
	public final boolean handlePointer( final int x, final int y )
	{
		// Any touch on the waiting screen only dismisses the prompt.
		if( anyKeyPending ) // 起始页
			anyKeyPending = false;
		else if( y > BattleGame.screenHeight - 32 )
		{
			// Shortcuts
			 if( x < 32 ) // 左下：继续
			{
				onConfirm( this );
			}
			else if( x > BattleGame.screenWidth - 32 ) // 右下：取消
			{
				onCancel( this );
			}
		}
		// 转移到键盘逻辑（flow更清晰）
		else if ( y > height - GameCanvas.fontHeight * 3 )
		{
			// Arrow menu
			if ( x < GameCanvas.offsetX + 80 )
				onKey( 4 );
			else if ( x > GameCanvas.offsetX + 160 )
				onKey( 8 );
			else onKey( 16 );
		}
		return false;
	}
	
	@Override
	public final boolean onPointer( final app.game.GameScreen screen, final int x, final int y )
	{
		// Hands the pointer back to the screen it came from.
		screen.handlePointer( x, y );
		
		return false;
	}
	
	@Override
	public final void onCancel( app.game.GameScreen screen )
	{
		if ( screen == introDialog )
		{
			GameCanvas.instance.popScreen( false );
			// Cancelling the sound prompt sets the volume to 0 before the slider is built.
			BattleGame.setVolume( (byte)0, true );
			volumeSlider = new PercentSlider( Strings.volumeTitle, BattleGame.getVolume() );
			ActionHandler.playSound( "title", -1 );
		}
		else if( screen == exitDialog )
		{
			GameCanvas.instance.popScreen( false );
		}
		else if( screen == slotDialog )
		{
			GameCanvas.instance.popScreen( false );
		}
		else if( screen == helpScreen )
		{
			GameCanvas.instance.popScreen( false );
		}
		else if( screen == volumeMenu )
		{
			// Settings are written when the volume menu closes, so slider changes persist.
			BattleGame.saveSettings();
			GameCanvas.instance.popScreen( false );
		}
		else if( screen == this )
		{
			// Key 64 matches no menu key, so it only dismisses the prompt or advances particles.
			onKey( 64 ); // 0x40 - 1000000b
		}
		else if ( screen.rightSoftKey != -1 )
		{
			GameCanvas.instance.popScreen( false );
		}
		
		System.gc();
	}

	@Override
	public final void onShow()
	{
		// Skip keypress dialog
		anyKeyPending = true;
		// The images must be loaded before the first paint, since paintContent reads them.
		ImageRes.loadTitleImages();
		
		// Initialize dimensions
		setSoftKeys( (byte)0, (byte)-1 );
		 
		setSize( BattleGame.screenWidth, BattleGame.screenHeight );
		
		// Menu menuOrder
		menuOrder = new byte[] { 0, 1, 2, 3, 4, 5 };
		
		// Save slots
		String[][] slots = BattleGame.readSaveSlots();
		
		saveSlots = new InfoPanel[ slots.length ];
		slotStatus = new int[] { -1, -1, -1 };
		// Parse save slots
		
		for ( int i = 0; i < slots.length; i++ )
		{
			if ( slots[ i ] != null )
			{
				saveSlots[ i ] = new InfoPanel( slots[ i ], i );
				slotStatus[ i ] = i;
				// When any save exists, the menu starts on the load entry instead of new game.
				selectedIndex = 1;
			}
			else
				saveSlots[i] = new InfoPanel(null, i);
		}
		
		particles = new Flame[16];
		int i, len;
		
		len = particles.length;
		for( i = 0; i < len; ++i )
		{
			particles[ i ] = new Flame();			
		}
		// Initialize sprite
		SpriteSet.loadFile( "ef45", null );
		animation = SpriteSet.getSet( "ef45_0", false );
		
		System.gc();
		// Show the intro dialog only once
		if( introShown == 0 )
		{
			introDialog = new Dialog( Strings.soundPrompt, Strings.soundTitle, (byte)0, (byte)1, (byte)0, 0, 0 );
			introDialog.listener = this;
			GameCanvas.instance.pushScreen( introDialog, true );
			introShown = 1;
		}
		else
		{
			volumeSlider = new PercentSlider( Strings.volumeTitle, BattleGame.getVolume() );
		}
		// Only the first label is measured, and every label is placed using that width.
		labelWidth = GameCanvas.stringWidth( Strings.menuLabels[ 0 ] );
		// Centres a 240x320 layout, for example a width of 480 gives offsetX 120.
		offsetX = width - 240 >> 1;
		offsetY = height - 320 >> 1;
	}
	
	@Override
	public final void onDispose()
	{
		// Dispose all title screen variables
		menuOrder = null;
		instance = null;
		
		if ( helpScreen != null )
		{
			helpScreen.onDispose();
			helpScreen = null;
		}
		
		if ( volumeMenu != null )
		{
			volumeMenu.onDispose();
			volumeMenu = null;
		}
		
		if ( slotMenu != null )
		{
			slotMenu.onDispose();
			slotMenu = null;
		}
		
		if ( saveSlots != null )
		{
			int i, count;
			
			for ( i = 0, count = saveSlots.length; i < count; ++i )
			{
				saveSlots[ i ].clear();
				saveSlots[ i ] = null;
			}
			saveSlots = null;			
		}
		
		slotStatus = null;
		
		if( volumeSlider != null )
		{
			volumeSlider.clear();
			volumeSlider = null;			
		}
				
		if ( exitDialog != null )
		{
			exitDialog.onDispose();
			exitDialog = null;
		}
		
		if ( slotDialog != null )
		{
			slotDialog.onDispose();
			slotDialog = null;
		}
					
		if ( introDialog != null )
		{
			introDialog.onDispose();
			introDialog = null;
		}			
		
		// The sprite cache is cleared before the animation set itself is released.
		SpriteSet.clearCache( true );
		
		if( animation != null )
		{
			animation.release();
			animation = null;			
		}
	
		if( particles != null )
		{
			int i, len;
			
			len = particles.length;
			for( i = 0; i < len; ++i )
			{
				particles[ i ] = null;
			}
			particles = null;
		}
		
		Flame.releaseImages();	
		ImageRes.releaseTitleImages();
		BattleGame.textBuffer.setLength( 0 );
	}
	
	@Override
	public final void onFire( app.game.GameScreen screen )
	{
		// Repeated events are handled the same as onConfirm.
		onConfirm( screen );
	}
	
	@Override
	public final void onKey( int keyCode )
	{
		// Skip keypress dialog
		if( anyKeyPending && keyCode != 0 )
		{
			anyKeyPending = false;
			GameCanvas.clearKeyState();
		}
		// Switch to the game screen once a game was chosen
		else if( leaving )
		{
			// Runs on any call once `leaving` is set, including calls with keyCode 0.
			GameCanvas.instance.clearScreens();
			GameCanvas.instance.setPendingScreen( new GameScreen() );
		}
		else
		{
			// Animate flame particles
			if( particles != null )
			{
				int i, len;
				
				len = particles.length;
				for( i = 0; i < len; ++i )
				{
					// Particles advance on every call that reaches this branch, including keyCode
					// 0.
					particles[ i ].update();
				}
			}
			
			if( keyCode == 4 ) // Decrement selection
			{
				// Wraps around, so moving left from the first entry selects the last, position 5.
				if ( --selectedIndex < 0 )
					selectedIndex = menuOrder.length - 1;
			}
			else if( keyCode == 8 ) // Increment selection
			{
				if ( ++selectedIndex >= menuOrder.length )
					selectedIndex = 0;
			}
			else if( keyCode == 16 || keyCode == 25 ) // Launch menu
			{
				openScreen( menuOrder[ selectedIndex ] );
			}
			// Clearing the key state stops a held key from acting again on the next call.
			GameCanvas.clearKeyState();
		}
	}
	
	public TitleScreen()
	{
		System.out.println( "new Title" );
		// Set here and cleared in onDispose.
		instance = this;
	}
	
	int selectedIndex;
	int blinkTimer, toggleCounter, labelWidth;
	
	int offsetX, offsetY;	
	
	Flame[] particles;
	
	int pulseTimer;
	
	InfoPanel[] saveSlots;
	Menu slotMenu;
	
	SpriteSet animation;

	boolean leaving;
	
	Dialog exitDialog;
	SelectionMenu helpScreen;
	public Dialog deleteDialog = null;
	
	static byte introShown = 0;
}
