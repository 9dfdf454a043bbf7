/*
 * Watches a pending video request. It sets channelList.stopped while it runs, and
 * HeartBeatThread's shutdown also waits on that flag. If the request has not started running after
 * about a minute while the channel is still loading, it marks the request as not running and shows
 * a timeout alert over the channel list.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * 请求视频超时线程
 */
public final class VideoRequestTimeoutThread implements Runnable {
    // 请求视频线程对象
    private VideoFetcher request = null;

    /**
     * VideoRequestTimeoutThread类的构造方法
     * @param request 请求视频线程对象
     */
    public VideoRequestTimeoutThread(VideoFetcher request) {
        this.request = request;
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {
    	System.out.println("#########################创建请求视频超时线程#########################");
        try {
        	
            this.request.channelList.stopped = true;
            int count = 0;
            // The loop ends early as soon as the request starts running or loading drops.
            // Otherwise counts 1 to 59 each sleep one second, and at count 60, after about 59
            // seconds, the timeout fires.
            while(!this.request.running && this.request.channelList.loading){
            	count++;
            	if(count < 60){
                    Thread.sleep(1000);
            	}else{
                    this.request.running = false;
                    // 弹出请求视频超时对话框
                    AlertHelper.show(LocaleResources.get("timeoutvideo.title"),
                                             LocaleResources.get("timeoutvideo.content"),
                                             "alarm",
                                             AlertType.ALARM,
                                             -2,
                                             this.request.display,
                                             this.request.channelList);
            		break;
            	}
            }
        }catch (java.lang.InterruptedException ie){
        System.out.println("****InterruptedException in TimeOutThreadForApplyRealData****");
            this.request.running = false;
        }catch(Exception e){
        	System.out.println("****Exception in TimeOutThreadForApplyRealData****");
            this.request.running = false;
        }finally{
            // stopped is reset on every exit, so HeartBeatThread's wait on it is not blocked by
            // this thread.
            this.request.channelList.stopped = false;
            System.out.println("#########################请求视频超时线程结束#########################");
        }
    }
}
