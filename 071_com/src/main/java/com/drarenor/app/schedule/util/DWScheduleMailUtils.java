/*
 * Sends one notification mail for a schedule run. It picks the contacts whose send condition
 * matches the run's state and splits their addresses into to, cc and bcc lists. getMailCsvList
 * turns each list into comma-separated text, and the SMTP settings are read from
 * dw-schedule-email.properties before DWMailUtils.doSendMail is called.
 */
package com.drarenor.app.schedule.util;

import com.drarenor.app.module.utils.DWResourceUtils;
import com.drarenor.app.schedule.dataobject.ScheduleContactDO;
import com.drarenor.utils.DWMailUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWScheduleMailUtils {

    private static final String CLASS_TAG = "[DWSchedule.DWScheduleMailUtils]";

    private static Log log = LogFactory.getLog(DWScheduleMailUtils.class);

    /**
     * list must be a List of ScheduleContactDO or null, and null or empty sends nothing. Each
     * contact needs a non-null send condition and mail type, since both are dereferenced.
     */
    public static void sendEmail(Object list, String executeState) throws Exception {
        List<ScheduleContactDO> contactList = (List<ScheduleContactDO>) list;
        String mailSubject = "";
        String mailContent = "";

        if (contactList != null && contactList.size() > 0) {
            List<String> receiver = new ArrayList<String>();
            List<String> cc = new ArrayList<String>();
            List<String> bcc = new ArrayList<String>();
            for (int i = 0; i < contactList.size(); i++) {
                ScheduleContactDO contact = contactList.get(i);
                // Every matching contact overwrites the subject and content, even one whose mail
                // type is not 1, 2 or 3.
                if (contact.getSendCondition().equals(executeState)) {
                    // 邮件主旨
                    mailSubject = contact.getMailSubject();
                    // 邮件内容
                    mailContent = contact.getMailContent();
                    // 封装邮件收件人、副本以及密件
                    switch (contact.getMailType()) {
                        case "1":
                            receiver.add(contact.getReceiverEmail());
                            break;
                        case "2":
                            cc.add(contact.getReceiverEmail());
                            break;
                        case "3":
                            bcc.add(contact.getReceiverEmail());
                            break;
                        default:
                            break;
                    }
                }
            }

            // Nothing is sent or logged when no matching contact had mail type 1, 2 or 3.
            if (receiver.size() + cc.size() + bcc.size() > 0) {
                String receiverList = DWScheduleMailUtils.getMailCsvList(receiver);
                String ccList = DWScheduleMailUtils.getMailCsvList(cc);
                String bccList = DWScheduleMailUtils.getMailCsvList(bcc);

                Properties properties = DWResourceUtils.getProperties("dw-schedule-email.properties");

                // email.username serves as both the sender address and the login. Port and
                // typeOfConnection must be numeric strings, since Integer.valueOf throws
                // NumberFormatException otherwise, including for a missing key.
                String sender = (String) properties.get("email.username");
                String smtpHost = (String) properties.get("email.smtphost");
                int port = Integer.valueOf((String) properties.get("email.port"));
                String username = (String) properties.get("email.username");
                String passwd = (String) properties.get("email.passwd");
                int typeOfConnection = Integer.valueOf((String) properties.get("email.typeOfConnection"));


                // This runs once, after the loop: one mail goes to all the matching contacts'
                // addresses, with the subject and content of the last of them.
                DWMailUtils.doSendMail(sender, receiverList, ccList, bccList, smtpHost, port, username, passwd, mailSubject, mailContent, typeOfConnection);

                // The logging comes after the send, so a failed send throws before any of it is
                // written.
                log.info(CLASS_TAG + " receiver: " + String.join(",", receiver));
                log.info(CLASS_TAG + " cc: " + String.join(",", cc));
                log.info(CLASS_TAG + " bcc: " + String.join(",", bcc));
                log.info(CLASS_TAG + " mailSubject: " + mailSubject);
                log.info(CLASS_TAG + " executeState: " + executeState);

            }
        }
    }


    /**
     * Joins the entries with commas and no spaces, so ["a","b"] gives "a,b". An empty list gives
     * "", and a null entry becomes the text null.
     */
    public static String getMailCsvList(List<String> mailReceivers) {
        if(mailReceivers.size()==0){
            return "";
        }
        String list = "";
        for (String receiver : mailReceivers) {
            list += receiver + ",";
        }
        if(list.endsWith(",")){
            list = list.substring(0,list.length()-1);
        }
        return list;
    }
}
