/*
 * Saves the limonTema choice to Holder and the "prefs" file, then restarts the MainActivity held
 * in Holder so the new theme applies; getTheme reads the choice back into Holder.
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ThemeChanger {
    // temayı kaydedip MainActivity'yi yeniden başlatır
    public static void changeTheme(boolean limonTema) {
        Holder.limonTema = limonTema;
        SharedPreferences sharedPref = Holder.mainActivity.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("limonTema", limonTema);
        // commit writes synchronously, so the value is stored before the activity restarts.
        editor.commit();


        Intent intent = new Intent(Holder.mainActivity, MainActivity.class);
        Holder.mainActivity.finish();
        Holder.mainActivity.startActivity(intent);
    }

    public static void getTheme(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Defaults to true when nothing has been saved yet.
        Holder.limonTema = sharedPref.getBoolean("limonTema", true);
    }
}
