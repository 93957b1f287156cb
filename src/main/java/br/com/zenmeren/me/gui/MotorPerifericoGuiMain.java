package br.com.zenmeren.me.gui;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class MotorPerifericoGuiMain extends SingleFrameApplication {

	/**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        show(new MotorPerifericoGuiMainView(this));
        
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Windows shown in our application come fully initialized from the GUI
     * builder, so this additional configuration is not needed.
     */
    @Override protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of MotorPerifericoGuiMain
     */
    public static MotorPerifericoGuiMain getApplication() {
        // Returns the instance started by launch(); it must already be running.
        return Application.getInstance(MotorPerifericoGuiMain.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(MotorPerifericoGuiMain.class, args);
    }
    
    
}
