/*
 * Application subclass that builds one Module when the process starts, sets its log level to INFO,
 * and holds a Handler that other components set and read.
 */
package com.soldavo.cloudcompanion.core;

import android.app.Application;
import android.os.Handler;

import com.demo.sdk.Enums;
import com.demo.sdk.Module;

public class App extends Application {

    private Module                  _module;

    /**
     * Null until setHandler runs, so callers of getHandler must handle a null result.
     */
    private Handler handler = null;

    @Override
    public void onCreate() {

        super.onCreate();
        _module = new Module(this);
        _module.setLogLevel(Enums.LogLevel.INFO);
    }

    public void setHandler(Handler handler){
        this.handler = handler;
    }
    public Handler getHandler(){
        return  handler;
    }



    public Module getModule() {
        return _module;
    }
}
