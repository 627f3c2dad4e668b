package com.unity3d.mediation.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.unity3d.mediation.IInitializationListener;
import com.unity3d.mediation.InitializationConfiguration;
import com.unity3d.mediation.UnityMediation;
import com.unity3d.mediation.errors.SdkInitializationError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example app: it initializes the SDK and prints each outcome.
 */
public class ExampleActivity extends Activity {
    /** The mediation id the example initializes with. */
    public static final String GAME_ID = "example-game";

    /** What the example printed, in order. */
    public final List<String> printed = new CopyOnWriteArrayList<>();

    /** The example's layout. */
    public LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        setContentView(layout);
        print("Initializing the SDK with game id " + GAME_ID);
        UnityMediation.initialize(new InitializationConfiguration(getApplicationContext(), GAME_ID,
                new IInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        print("Initialization complete");
                    }

                    @Override
                    public void onInitializationFailed(SdkInitializationError errorCode, String msg) {
                        print("Initialization failed: " + errorCode + " " + msg);
                    }
                }, null));
    }

    /**
     * Prints a line.
     *
     * @param line The line.
     */
    public void print(String line) {
        printed.add(line);
        System.out.println("[example] " + line);
    }
}
