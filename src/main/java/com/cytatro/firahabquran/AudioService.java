// SKELETON: to be written (compile placeholder)
package com.cytatro.firahabquran;
public class AudioService extends android.app.Service {
    public static boolean running;
    @Override public android.os.IBinder onBind(android.content.Intent i) { return null; }
}
