/*
 * Gives SDK code the game's running activity, read from Application's static field.
 */
package com.jalrorel.hcsdk;

import android.app.Activity;

import com.jalrorel.game.Application;

public class Game {

	public static Activity getActivity() {
		return Application.m_Activity;
	}
}
