package com.velmeto.app.json;

import android.app.Activity;

import com.velmeto.app.async.Task;

/**
 * Task which executes parsing of a raw text file to AppEntities. <br>
 * If you want to get notified about parsing results you can use PerformableFunction attributes and set them to function you want to 
 * be executed on SUCCESS or ERROR
 */
public abstract class AbstractParser<Argument, ReturnType, AbstractParser> extends Task<Argument, ReturnType, AbstractParser> {

   
    /**
     * The third type parameter shadows the class name; inside this class the name denotes the
     * parameter.
     */
    protected AbstractParser(Activity activity) {
        super(activity);
	}
}
