package com.velmeto.app.json;

import android.app.Activity;

import com.velmeto.app.async.Task;

/**
 * Task which executes parsing of a raw text file to AppEntities. <br>
 * If you want to get notified about parsing results you can use Function attributes and set them to function you want to 
 * be executed on SUCCESS or ERROR
 */
public abstract class AbstractParser<Argument, ReturnType, Me> extends Task<Argument, ReturnType, Me> {

   
    protected AbstractParser(Activity activity) {
        super(activity);
	}
}
