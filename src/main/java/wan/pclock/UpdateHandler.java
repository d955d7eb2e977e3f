package wan.pclock;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 파일: UpdateHandler.java<br>
 * 요약: 메시지를 받으면 PClockLite.refreshTime()을 호출해 시각 표시를 갱신하는 핸들러.<br>
 */
public class UpdateHandler extends Handler{
    Context context;
    
    UpdateHandler(Context context){
        this.context = context;
    }
    
    /** 시계 출력을 갱신하는 핸들러 */
    public void handleMessage(Message msg) { 
        // Every message refreshes the clock regardless of its what or arguments, and runs on the
        // handler's Looper thread.
        PClockLite.refreshTime(context);
        return; 
    }
}
