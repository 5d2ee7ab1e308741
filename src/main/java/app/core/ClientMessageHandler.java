/*
 * Serves client requests for a MobilityService on an Android Handler and sends replies back over
 * Messengers. Messages with what 1 add the sender's replyTo to the service's shared messenger list
 * and send it the status dump, 2 removes it, and 3 hands the bundle's "data" string to the
 * service. sendToAll and sendToClient send outgoing text in the same what 3 / "data" shape and
 * drop any messenger whose send throws RemoteException.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public class ClientMessageHandler extends Handler // handler of incoming messages from clients.
{
    private static final String LOG_TAG = "ExamplecorpPD";
   
    private MobilityService service = null;
        
    public ClientMessageHandler(MobilityService svc)
    {
        service = svc;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
    	// Trace logging is on only when the FLAG_MSG_TRACE bit is set in the service's debugFlags.
    	if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
    		Log.i(LOG_TAG, getClass().getName() + " handleMessage enter");
    	
        switch (msg.what)
        {
        case 1:
        	if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
				Log.i(LOG_TAG, getClass().getName() + " MSG_REGISTER_CLIENT recieved from " + msg.replyTo);
            // Adding before sendToClient matters, because sendToClient sends only to messengers
            // already in the list.
            service.getMessengers().add(msg.replyTo);
            sendToClient(msg.replyTo, service.getStatusDump());      // send the current status to the new client
            break;
            
        case 2:
        	if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
				Log.i(LOG_TAG, getClass().getName() + " MSG_UNREGISTER_CLIENT recieved ");
            service.getMessengers().remove(msg.replyTo);
            break;
            
        case 3:
        	if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
				Log.i(LOG_TAG, getClass().getName() + " MSG_SET_VALUE recieved from " + msg.replyTo);
            // A bundle without "data" yields null, which is passed on unchanged.
            Bundle bd     = msg.getData();
            String data = bd.getString("data");
            if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
				Log.i(LOG_TAG, getClass().getName() + " data string recieved " + data);
            service.setIncomingMessage(msg.replyTo, data);
            break;
            
        default:
                // Unknown codes go to the base Handler.
                super.handleMessage(msg);
        }

        if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
		   Log.i(LOG_TAG, getClass().getName() + " handleMessage exit");  
    }
    
    public void sendToAll(String st)
    {
    	if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
    		Log.i(LOG_TAG, getClass().getName() + " sendMessageToAll enter");
    	
    	List<Messenger> mm = service.getMessengers();
    	// Walking from the end lets mm.remove(i) drop a dead messenger without skipping the next
    	// one.
    	for (int i = mm.size() - 1; i >= 0; i--) {
    		try {
    			if ((MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE) > 0) 
    				Log.i(LOG_TAG, getClass().getName() + " sending message " + st + " to " + mm.get(i));
    			Bundle bc = new Bundle();
    			bc.putString( "data", st );  
    			Message msg = new Message();
    			msg.setData(bc);
    			msg.what = 3;
    			mm.get(i).send(msg);
    		} catch (RemoteException e) {
    			mm.remove(i);
    		}
    	}
    	if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
    		Log.i(LOG_TAG, getClass().getName() + " sendMessageToAll exit");
    }
    
    /**
     * Returns true only when mg is registered and the send succeeds; an unregistered messenger
     * gets nothing and false, and a failed send also unregisters it.
     */
    public boolean sendToClient(final Messenger mg, final String st)
    {
    	if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
    		Log.i(LOG_TAG, getClass().getName() + " sendMessageToClient enter");
    	
    	List<Messenger> mm = service.getMessengers();
    	
    	if(mm.contains(mg))
    	{
    		try
    		{
    			Bundle bc = new Bundle();
    			bc.putString( "data", st );  
    			Message msg = new Message();
    			msg.setData(bc);
    			msg.what = 3;
    			mg.send(msg);
    			if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
        			Log.i(LOG_TAG, getClass().getName() + " sendMessageToClient exit");
        		return true;
    		}
    		catch (RemoteException e)
    		{
    			mm.remove(mg);
    		}
    	}
    	if ( (MobilityService.debugFlags & MobilityService.FLAG_MSG_TRACE ) > 0 )
			Log.i(LOG_TAG, getClass().getName() + " sendMessageToClient exit");  
		return false;
    }
}
