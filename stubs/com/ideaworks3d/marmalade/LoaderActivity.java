/*
 * Stand-in for the Marmalade engine's activity, which is not part of this repo: the engine loads
 * the game's native half from it. Here it only keeps the running activity in m_Activity.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity {

    public static LoaderActivity m_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}
