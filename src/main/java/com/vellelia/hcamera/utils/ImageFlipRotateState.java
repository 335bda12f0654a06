/*
 * Tracks one image's orientation as one of eight states: four rotations, each with or without a
 * mirror. The state lives in a single static field shared by all callers. rotate and flip step
 * that field and return the new state, and clearState resets it to unrotated and unflipped.
 */
package com.vellelia.hcamera.utils;

public class ImageFlipRotateState {
	public final static int STATE_NORMAL_0 =  0;
	public final static int STATE_NORMAL_90 = 1;
	public final static int STATE_NORMAL_180 = 2;
	public final static int STATE_NORMAL_270 = 3;
	
	public final static int STATE_FLIPPED_0 =  4;
	public final static int STATE_FLIPPED_90 = 5;
	public final static int STATE_FLIPPED_180 = 6;
	public final static int STATE_FLIPPED_270 = 7;
	
	public static int currentState = STATE_NORMAL_0;
	
	
	/**
	 * Mirroring reverses the direction of rotation, so 90 and 270 swap when the family changes,
	 * while 0 and 180 keep their angle. For example, NORMAL_90 becomes FLIPPED_270, and a second
	 * flip returns NORMAL_90. Values outside 0 to 7 are left unchanged.
	 */
	public static int flip(){
		switch (currentState) {
		case STATE_NORMAL_0:
			currentState = STATE_FLIPPED_0;
			break;
		case STATE_NORMAL_90:
			currentState = STATE_FLIPPED_270;
			break;
		case STATE_NORMAL_180:
			currentState = STATE_FLIPPED_180;
			break;
		case STATE_NORMAL_270:
			currentState = STATE_FLIPPED_90;
			break;
		case STATE_FLIPPED_0:
			currentState = STATE_NORMAL_0;
			break;
		case STATE_FLIPPED_90:
			currentState = STATE_NORMAL_270;
			break;
		case STATE_FLIPPED_180:
			currentState = STATE_NORMAL_180;
			break;
		case STATE_FLIPPED_270:
			currentState = STATE_NORMAL_90;
			break;

		default:
			break;
		}
		return currentState;
	}
	
	/**
	 * Adds 90 degrees within the current family and wraps 270 back to 0, so four calls return to
	 * the starting state.
	 */
	public static int rotate(){
		switch (currentState) {
		case STATE_NORMAL_0:
			currentState = STATE_NORMAL_90;
			break;
		case STATE_NORMAL_90:
			currentState = STATE_NORMAL_180;
			break;
		case STATE_NORMAL_180:
			currentState = STATE_NORMAL_270;
			break;
		case STATE_NORMAL_270:
			currentState = STATE_NORMAL_0;
			break;
		case STATE_FLIPPED_0:
			currentState = STATE_FLIPPED_90;
			break;
		case STATE_FLIPPED_90:
			currentState = STATE_FLIPPED_180;
			break;
		case STATE_FLIPPED_180:
			currentState = STATE_FLIPPED_270;
			break;
		case STATE_FLIPPED_270:
			currentState = STATE_FLIPPED_0;
			break;

		default:
			break;
		}
		
		return currentState;
	}
	
	public static void clearState(){
		currentState = STATE_NORMAL_0;
	}
}
