/*
 * Sixteen reusable slots each show a number of up to five digits at a world position, growing as
 * they fade in, hold and fade out. createVoices must run before any other method touches the
 * slots. startVoice claims an idle slot, updateVoices steps each busy slot once per call, and
 * renderVoices draws the slots through the camera.
 */
package app.game.effects;

import app.graphics.SpriteManager;

/**
 * Pool of floating digit displays that fade in, hold and fade out.
 */
public final class SoundVoices {

    private static final int MAX_COMMANDS = 16;
    private static SoundVoices[] voices;

    /**
     * 0 is idle, 1 fading in, 2 holding, 3 fading out.
     */
    private int state;
    /**
     * Opacity on a 0 to 65536 scale, converted to 0 to 255 when drawn.
     */
    private int level;
    /**
     * Draw scale where 65536 is full size; it starts at 32768.
     */
    private int gain;
    private int holdTime;
    private int posX;
    private int posY;
    private int digitCount;
    private byte[] digits;
    
    public SoundVoices() {
        digitCount = 0;
        digits = new byte[5];
    }

    public static void createVoices() {
        voices = new SoundVoices[MAX_COMMANDS];
        for (int n = 0; n < MAX_COMMANDS; n++)
        	voices[n] = new SoundVoices();
    }

    public static void updateVoices(int viewX) {
        for (int n = 0; n < MAX_COMMANDS; n++) {
            if (voices[n].state != 0) {

                // Gain rises in every busy state. A full cycle of 33 fade-in, 125 hold and 110
                // fade-out updates ends at 32768 + 268*200 = 86368.
                voices[n].gain += 200;

                switch (voices[n].state) {
                // fade in
                case 1: {
                    // Steps of 2000 pass 65536 on the 33rd update, and the level is capped there.
                    voices[n].level += 2000;
                    if (voices[n].level >= 65536) {
                        voices[n].level = 65536;
                        voices[n].state = 2;
                        voices[n].holdTime = 500;
                    }
                }
                break;

                // hold
                case 2: {
                    voices[n].holdTime -= 4;
                    if (voices[n].holdTime <= 0) {
                        voices[n].holdTime = 0;
                        voices[n].state = 3;
                    }
                }
                break;

                // fade out
                case 3: {
                    // Fading out by 600 per update takes 110 updates from 65536 to zero.
                    voices[n].level -= 600;
                    if (voices[n].level <= 0) {
                        voices[n].level = 0;
                        voices[n].state = 0;
                    }
                }
                break;

                }
            }
        }
    }

    public static void startVoice(int x, int y, int value) {
        int j = 0;
        for (int i = 0; i < MAX_COMMANDS; i++) {
            // Only the first idle slot is taken; if all sixteen are busy, the value is not shown.
            if (voices[i].state == 0) {
                voices[i].level = 0;
                voices[i].state = 1;
                voices[i].posX = x;
                voices[i].posY = y;
                voices[i].digitCount = 0;
                voices[i].gain = 32768;
                // store up to five digits, least significant first
                for (; j < 5; j++) {
                	voices[i].digitCount++;
                	voices[i].digits[j] = (byte)(value % 10);
                    value /= 10;
                    if (value == 0) break;
                }
                break;
            }
        }
    }

    public static void renderVoices(Camera camera) {
    	for (int n = 0; n < MAX_COMMANDS; n++) {
            if (voices[n].state != 0 && voices[n].state != 0 && voices[n].digitCount > 0) {
            	SoundVoices voice = voices[n];
                int digitWidth = SpriteManager.getSpriteWidth(0x15A) * voice.gain >> 16;
                // Drawing starts half the total width right of the position and steps left, so
                // digits stored least significant first read in normal order, centred on posX.
                int nx = camera.toScreenX(voice.posX) + ((voice.digitCount - 1) * digitWidth >> 1);
                int ny = camera.toScreenY(voice.posY);
                
                for (int k = 0; k < voice.digitCount; k++) {
                    SpriteManager.drawSprite(0x15A + voice.digits[k], nx, ny, 
                    		0, voice.level * 255 >> 16, voice.gain);
                    nx -= digitWidth;
                }
            }
        }
    }

    public static void releaseVoices() {
        for (int n = 0; n < MAX_COMMANDS; n++)
        	voices[n] = null;
        voices = null;
    }

    /**
     * Every slot is made idle without clearing its digits; the array must still exist.
     */
    public static void stopVoices() {
        for (int n = 0; n < MAX_COMMANDS; n++)
        	voices[n].state = 0;
    }

}
