/*
 * Sends a one-time acknowledgement to a notify URL named in the MIDlet properties and keeps the
 * outcome in a settings record store. launch runs sendAck on a new thread, or runs it inline when
 * the MIDlet-Thread property is "N" or "n". sendAck posts an XML form field through HttpConnector
 * and stores AckRC and AckResult. On success it also stores AckCount and Date. getAckResult reads
 * AckResult back, but only after some sendAck call has set ackDone.
 */
package app.core;

import javax.microedition.midlet.MIDlet;

/**
 * state:
 *  0 - sent
 * -100 - notify URL, user ID or service ID missing
 * -101 - sending failed
 * 
 */
public class AckSender {

    /**
     * Set when any sendAck call finishes, whatever its outcome. Volatile, so that startApp's
     * wait sees it set by the ack thread.
     */
    private static volatile boolean ackDone = false;

    /**
     * Returns 0 right away when the ack runs on its own thread, since the outcome isn't known yet.
     * In the inline case it returns whatever sendAck returned.
     */
    public int launch(MIDlet midlet) {
        String multi = midlet.getAppProperty("MIDlet-Thread");
        Thread th = new Thread(new AckTask(midlet));
        int rc = 0;
        if (th == null || (multi != null && (multi.equals("N") || multi.equals("n")))) {
            th = null;
            rc = sendAck(midlet);
        } else {
            th.start();
        }
        return rc;
    }

    /**
     * Returns null until a sendAck has finished, and also when the store fails to open. It returns
     * "No Ack!" when the store holds no AckResult.
     */
    public String getAckResult(MIDlet midlet) {
        String rc = null;
        if (ackDone) {
            String lStrRS_Name = midlet.getAppProperty("RS-Name");
            if (lStrRS_Name == null || lStrRS_Name.length() == 0) {
                lStrRS_Name = "Fet.Properties";
            }

            SettingsStore lObjStore = new SettingsStore();
            if (lObjStore.open(lStrRS_Name) == 0) {
                rc = lObjStore.getString("AckResult", "No Ack!");
            }
            lObjStore.commit();
            lObjStore = null;
        }
        return rc;
    }

    /**
     * Opens the store named by RS-Name, falling back to "Fet.Properties". If open returns
     * non-zero, that code is returned and no request is made.
     */
    private static int sendAck(MIDlet midlet) {
        int state = 0;
        String lStrDate;
        String lStrDateFromStore;
        String lStrNotifyURL;
        String lStrUserID;
        String lStrServiceID;
        String lStrTxToken;
        String lStrAck;
        HttpConnector lObjConnector;
        SettingsStore lObjStore;
        StringBuffer lStrPostData;
        String lStrResult = null;

        String lStrRS_Name = midlet.getAppProperty("RS-Name");
        if (lStrRS_Name == null || lStrRS_Name.length() == 0) {
            lStrRS_Name = "Fet.Properties";
        }

        lObjStore = new SettingsStore();
        state = lObjStore.open(lStrRS_Name);
        if (state == 0) {
            lStrDate = midlet.getAppProperty("MIDlet-date");
            lStrDate = lStrDate == null ? "" : lStrDate;
            lStrDateFromStore = lObjStore.getString("Date", "");
            int count = lObjStore.getInt("AckCount", 0);
            // An ack is sent on first use, or when MIDlet-date differs from the stored Date. For
            // example, with AckCount 1 and a stored Date equal to MIDlet-date, nothing is sent. A
            // new MIDlet-date sends again.
            if (count == 0 || lStrDateFromStore.equals(lStrDate) == false) {
                //Launch new Ack task
                lStrNotifyURL = midlet.getAppProperty("MIDlet-Fet-Notify");
                lStrUserID = midlet.getAppProperty("MIDlet-userID");
                lStrServiceID = midlet.getAppProperty("MIDlet-ServiceID");
                lStrTxToken = midlet.getAppProperty("MIDlet-txToken");
                lStrAck = midlet.getAppProperty("MIDlet-ack");
                if (lStrNotifyURL == null || lStrUserID == null || lStrServiceID == null
                        || lStrNotifyURL.length() == 0 || lStrUserID.length() == 0
                        || lStrServiceID.length() == 0) {
                    state = -100;
                    lStrResult = "Notify-URL, UID, ServiceID empty!";
                } else {
                    //1. Forming POST String
                    lStrPostData = new StringBuffer();

                    lStrPostData.append("ACKXML=<ACKXML><userID>");
                    lStrPostData.append(lStrUserID);
                    lStrPostData.append("</userID><serviceID>");
                    lStrPostData.append(lStrServiceID);
                    lStrPostData.append("</serviceID>");
                    // The txToken and ack elements are added only when their properties are
                    // non-empty. The userID and serviceID elements are always present.
                    if (lStrTxToken != null && lStrTxToken.length() > 0) {
                        lStrPostData.append("<txToken>");
                        lStrPostData.append(lStrTxToken);
                        lStrPostData.append("</txToken>");
                    }
                    if (lStrAck != null && lStrAck.length() > 0) {
                        lStrPostData.append("<ack>");
                        lStrPostData.append(lStrAck);
                        lStrPostData.append("</ack>");
                    }

                    lStrPostData.append("</ACKXML>");

                    String sendstr = lStrPostData.toString();
                    lStrPostData = null;
                    lObjConnector = null;

                    try {
                        //2. Post the ack to the notify URL
                        lObjConnector = new HttpConnector(lStrNotifyURL);
                        lObjConnector.setPostData(sendstr);
                        lStrResult = lObjConnector.execute();
                        state = 0;
                        lObjConnector = null;
                    } catch (Exception lExp) {
                        // Any failure from HttpConnector, including a non-200 response, ends up
                        // here. The exception message becomes the stored AckResult.
                        state = -101;
                        lStrResult = lExp.getMessage();
                    }
                }

                // A failure leaves AckCount and Date unchanged, so the next launch tries the ack
                // again.
                lObjStore.setInt("AckRC", state);
                if (state == 0) {
                    lObjStore.setInt("AckCount", 1);
                    lObjStore.setString("Date", lStrDate);
                    lObjStore.setString("AckResult", lStrResult);
                    lStrResult = null;
                } else {
                    lObjStore.setString("AckResult", lStrResult);
                    lStrResult = null;
                }
            }
            // The returned value becomes commit's result, replacing 0, -100 or -101. Callers that
            // need the ack outcome must read AckRC from the store.
            state = lObjStore.commit();
        }
        lObjStore = null;

        // This is set on every path, including a failed open, so getAckResult stops returning null
        // once any attempt has ended.
        ackDone = true;
        return state;
    }

    /**
     * This is the Runnable that launch hands to the new thread. It only forwards the MIDlet to the
     * static sendAck.
     */
    class AckTask implements Runnable {

        private MIDlet midlet = null;

        public AckTask(MIDlet midlet) {
            this.midlet = midlet;
        }

        public void run() {
            sendAck(midlet);
        }
    }
}
