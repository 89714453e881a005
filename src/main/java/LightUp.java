/*
 * Runs the game's MIDlet: the first startApp call builds one LightUpCanvas and every menu command,
 * then commandAction swaps which commands the canvas shows and writes integer codes into the
 * canvas's state field. The menu set and the in-game set are never meant to be attached together,
 * so each handler removes one set and adds the other. The static savedState holds the canvas state
 * from just before the high score screen opens, and the quit handler restores it. destroyApp saves
 * the score before the MIDlet ends.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class LightUp extends MIDlet implements CommandListener { 
    Display display;
    Command startCommand; 
    Command helpCommand; 
    Command highScoreCommand; 
    Command exitCommand;
    Command backCommand;
    Command gameBackCommand;
    Command aboutCommand;
    Command quitCommand;
    Command soundOnCommand;
    Command soundOffCommand;
    Form helpForm;
    Form aboutForm;
    LightUpCanvas gameCanvas;
 
    // Canvas state to return to when leaving the high score screen
    static int savedState = 0;

    public void startApp() { 
        // A resume calls this again; the running game and its commands stay as they are.
        if (gameCanvas != null) {
            return;
        }
        display = Display.getDisplay(this);
        gameCanvas = new LightUpCanvas(this);

        // The quit and exit commands share a label but differ in type. The two sound commands
        // share priority 8 because only one of them is attached at a time.
        quitCommand = new Command("离开", Command.BACK, 1);
        backCommand = new Command("返回", Command.BACK, 1);
        gameBackCommand = new Command("返回", Command.SCREEN, 2);
        startCommand = new Command("开始", Command.SCREEN, 5); 
        helpCommand = new Command("说明", Command.SCREEN, 4); 
        aboutCommand = new Command("关于", Command.SCREEN, 6);
        highScoreCommand = new Command("最高分数", Command.SCREEN, 7); 
        soundOnCommand = new Command("音效:开", Command.SCREEN, 8); 
        soundOffCommand = new Command("音效:关", Command.SCREEN, 8);        
        exitCommand = new Command("离开", Command.SCREEN, 9);       
        display.setCurrent(gameCanvas); 
    }
    /**
     * Always adds soundOffCommand; callers that know sound is off must swap it for soundOnCommand,
     * as the quit handler does.
     */
    void addMenuCommands() {
    	gameCanvas.addCommand(startCommand);
    	gameCanvas.addCommand(helpCommand);
    	gameCanvas.addCommand(aboutCommand);
    	gameCanvas.addCommand(highScoreCommand);
    	gameCanvas.addCommand(soundOffCommand);
    	gameCanvas.addCommand(exitCommand);
    	// Routes the canvas's commands to commandAction.
    	gameCanvas.setCommandListener(this);
    }
	/**
	 * Removes both sound commands because either one may be attached; in MIDP, removing a command
	 * that is not present does nothing.
	 */
	void setGameCommands() {
    	gameCanvas.removeCommand(startCommand);
    	gameCanvas.removeCommand(helpCommand);
    	gameCanvas.removeCommand(aboutCommand);
    	gameCanvas.removeCommand(highScoreCommand);
    	gameCanvas.removeCommand(soundOffCommand);
    	gameCanvas.removeCommand(soundOnCommand);
    	gameCanvas.removeCommand(exitCommand);
    	gameCanvas.addCommand(quitCommand);
    }
	void removeBackCommand() {
		gameCanvas.removeCommand(gameBackCommand);
	}
    void showHelp() {
    	// The form is rebuilt on each call; the back handler drops the reference.
    	helpForm = new Form("说明");
    	helpForm.append("当游戏开始，你必须把所有灯燃点起。按方向键来按制上、下、左和右。若你想把灯燃点起，你只须在上按一下灯便可。你必须在指定的时间内把所有灯燃点起。计时器显示在方向键的右方，而灯的数目亦会显示在画面的右下方。但你必须小心，屋内的鬼怪会随时把灯弄灭，这时你又要再次把灯燃起起。当你把所有灯亮起后，你会看见一道神秘的门会为你打开，然后所有的鬼怪亦会同时消失。当你走入这个神秘的地方后，你需把那盏灯亮起，然后你便可进入下一关。分数会随着时间减少。程式发展商为Sample Games Ltd.(www.samplegames.example)");
    	helpForm.addCommand(backCommand);
    	helpForm.setCommandListener(this);
    	display.setCurrent(helpForm);
    }
    void showAbout() {
    	aboutForm = new Form("关于");
    	aboutForm.append("名称:\n鬼屋点灯\n\n发展商:\nSample Games Ltd\n\n版本:\n1.0.0");
    	aboutForm.addCommand(backCommand);
    	aboutForm.setCommandListener(this);
    	display.setCurrent(aboutForm);
    }
    public void commandAction(Command c, Displayable s) {
    	// Leaves the high score screen by swapping quitCommand for the menu, then picks the sound
    	// command from isSoundOn.
    	if (c == quitCommand) {
    		gameCanvas.removeCommand(quitCommand);
    		addMenuCommands();
    		gameCanvas.removeCommand(soundOffCommand);
    		if (gameCanvas.isSoundOn()) {
    			gameCanvas.addCommand(soundOffCommand);
    		} else {
    			gameCanvas.addCommand(soundOnCommand);
    		}    		    		    		
    		// State 3 is the value the game back handler sets, so returning to it adds no back
    		// command. For example, if savedState is 3, the switch skips the add.
    		switch (savedState){
    		case 3:
    			break;
    		default:
    			gameCanvas.addCommand(gameBackCommand);
    		}
    		gameCanvas.state = savedState;
    		display.setCurrent(gameCanvas);
    	}
    	else if (c == exitCommand) {
			// Only sets the canvas state; no MIDlet shutdown call happens here.
			gameCanvas.state = 10;
    	}			
    	else if (c == soundOnCommand) {
    		gameCanvas.addCommand(soundOffCommand);
    		gameCanvas.removeCommand(soundOnCommand);
    		gameCanvas.enableSound();
    		display.setCurrent(gameCanvas);
    	}    
    	else if (c == soundOffCommand) {
    		gameCanvas.addCommand(soundOnCommand);
    		gameCanvas.removeCommand(soundOffCommand);
    		gameCanvas.disableSound();
    		display.setCurrent(gameCanvas);
    	}    	  	  		
    	else if (c == highScoreCommand) { 
    		// setGameCommands already adds quitCommand; MIDP ignores adding a command that is
    		// already present.
    		setGameCommands();
    		gameCanvas.removeCommand(gameBackCommand);
    		gameCanvas.addCommand(quitCommand);
    		// Records the current state before it is overwritten with 8, so quit can restore it.
    		savedState = gameCanvas.state;
			gameCanvas.state = 8;    		
    		display.setCurrent(gameCanvas);
    	}
        else if(c == startCommand) { 
			gameCanvas.state = 14;
    		gameCanvas.addCommand(gameBackCommand);
        	gameCanvas.startGame();
        	display.setCurrent(gameCanvas); 
        } 
        else if(c == helpCommand) 
          	showHelp();
        else if(c == aboutCommand) 
          	showAbout();        
        else if(c == backCommand) {
        	// Clears both form references; showHelp and showAbout create new forms when called
        	// again.
        	helpForm = null;
        	aboutForm = null;
            display.setCurrent(gameCanvas);
        } 
        else if(c == gameBackCommand) {
        	// Removes itself and sets the state that the quit handler checks.
        	gameCanvas.removeCommand(gameBackCommand);
			gameCanvas.state = 3;
			display.setCurrent(gameCanvas);
        } 
	}
    protected void destroyApp(boolean unconditional){ 
    	// Saves the score before the display is cleared and notifyDestroyed ends the MIDlet; the
    	// unconditional flag is not read.
    	gameCanvas.saveScore();
        display.setCurrent(null); 
        notifyDestroyed();
    } 
    protected void pauseApp(){} 
    
}
