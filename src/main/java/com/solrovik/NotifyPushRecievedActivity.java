/*
 * Shows the message passed in the launching intent as a long toast over its own layout, then
 * closes itself. A background thread sleeps 3500 ms and then calls finish, so the screen closes a
 * few seconds after it appears.
 */
package com.solrovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class NotifyPushRecievedActivity extends Activity
{

    public static final String MESSAGE_EXTRA_KEY = "messageExtraKey";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify_push_recieved);
        
        Intent launchIntent = getIntent();
        // If the intent has no extra under this key, getStringExtra returns null.
        String message = launchIntent.getStringExtra(MESSAGE_EXTRA_KEY);
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
        
        Thread timer = new Thread()
        {

            
            @Override
            public void run()
            {
                try
                {
                    sleep(3500);
                    finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
             }
        };

        timer.start();

    }
    
}
