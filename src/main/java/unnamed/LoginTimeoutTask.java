/*
 * Waits for a login to finish and stops it after a timeout. run polls once a second whether
 * home.loggedIn or connector.connected is set and returns as soon as either is; after 31 waits
 * without success it closes the connection and shows a timeout alert over home. home.busy is true
 * for the whole wait and the finally block clears it on every exit, including exceptions.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

public final class LoginTimeoutTask implements Runnable
{
	private DeviceListCanvas home = null;
	private DeviceConnector connector = null;
	
	public LoginTimeoutTask(Thread main, DeviceListCanvas home, DeviceConnector connector)
	{ this.home = home;
	  this.connector = connector;
	}
	
    public final void run()
    {	System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~创建登陆超时线程~~~~~~~~~~~~~~~~~~~~~~~~~");
    	home.busy = true;

    	int count = 0;    	    	
    	try
    	{ while (true)
	      { if (home.loggedIn || connector.connected)
	        { return;
	        }
	
	        Thread.sleep(1000);
	
	        count++;
	        // count passes 30 only after the 31st sleep, so the timeout fires after about 31
	        // seconds.
	        if (count > 30)
	        { // Время ожидания истекло: закрыть соединение
	        	connector.closeConnection();
	        	// Вывести предупреждение о тайм-ауте входа
	    		AlertHelper.showAlert(LocaleResources.get("timeoutlogin.title"), 
	    				LocaleResources.get("timeoutlogin.content"), 
	    					"alarm", AlertType.ALARM, -2, 
	    						home.display, home);
	          return;
	        }
	      }
    	}
	    catch (InterruptedException ex)
	    { System.out.println("****InterruptedException in TimeOutForLogin****");
	    }
	    catch (Exception e)
	    { System.out.println("****Exception in TimeOutForLogin****");
	    }
    	finally
    	{	home.busy = false;
	    	// Printed on every exit, after busy has been cleared.
	    	System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~登录超时线程结束~~~~~~~~~~~~~~~~~~~~~~~~~");
    	}
    }
}
