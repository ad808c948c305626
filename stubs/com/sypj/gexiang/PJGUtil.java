// Plain stand-in for the GeShuGeXiang SDK's set-up (com.sypj.gexiang.PJGUtil): not the SDK. It only
// records that the set-up ran (a line on standard output and the initialized flag).
package com.sypj.gexiang;

import android.app.Activity;

public class PJGUtil {
    public static boolean initialized = false;

    public static void initGeShuGeXiang(Activity activity) {
        initialized = true;
        System.out.println("PJGUtil: initGeShuGeXiang");
    }
}
