/*
 * Applies server-pushed archive events, carried as a "jeEvent" extension on incoming Smack
 * messages, to the local message store. onReceiveMessage handles three event kinds: a sync event
 * that inserts messages, a cancel event that replaces each recalled message with a read notice
 * under the same id, and a delete event that removes messages without any notice. Lookups and
 * writes go through static helper classes and the shared GzbIMClient chat module, so the handler
 * keeps only the Context passed to the insert and delete helpers.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.chatmessage.TextMessageHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.ArchiveMessageEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.CancelArchiveMessageEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.DelArchiveMessageEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.UserSendMsgSyncEvent;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.d;

import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * mContext is handed to every insert and delete helper call and stays null when the no-argument
 * constructor is used.
 */
public class JeMessageHandler implements IHandlerMessage<Message> {
    private static final String TAG = "JeMessageHandler";
    private Context mContext;

    public JeMessageHandler() {
    }

    public JeMessageHandler(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onReceiveMessage(Message message) {
        // getExtension yields null when the stanza has no element with this name and namespace;
        // null fails every instanceof test below, so such a message is ignored.
        ArchiveMessageEvent event = (ArchiveMessageEvent) message
                .getExtension("jeEvent", "http://ejiahe.com/eim/jemessage");
        if (event instanceof UserSendMsgSyncEvent) {
            List<BaseMessage> baseMessageList = ((UserSendMsgSyncEvent) event).getBaseMessageList();
            // The synced messages are inserted one by one in list order, and only when d.a returns
            // false for the list.
            if (!d.a(baseMessageList)) {
                for (BaseMessage baseMessage : baseMessageList) {
                    BaseMessageHelper.insertBaseMessage(mContext, baseMessage);
                }
            }
        } else if (event instanceof CancelArchiveMessageEvent) {
            // Each recalled entry is handled on its own; type "message" in any letter case means
            // the id is a message stanza id, and any other type means it is a file id.
            for (ArchiveMessage archiveMessage : ((CancelArchiveMessageEvent) event).getArchiveMessageList()) {
                String nickName = VcardHelper.getNickName(GzbIMClient.getInstance().getCurrentUserJid());
                if (archiveMessage.getType().equalsIgnoreCase("message")) {
                    BaseMessage bm = BaseMessageHelper.getBaseMessageByStanzaId(archiveMessage.getId());
                    if (bm != null) {
                        String cancelNotifyContent;
                        // The name put into the cancel template follows the direction: a message
                        // that is not RECEIVE is attributed to the current user; a received one in
                        // a chat whose JID contains "jeconference" is attributed to its sender,
                        // otherwise to the chat partner.
                        if (bm.getDirection() != BaseMessage.MessageDirection.RECEIVE) {
                            cancelNotifyContent = String.format(GzbSdk.getInstance().getCancelMessageContent(), nickName);
                        } else {
                            String userName;
                            if (GzbJid.getJid(bm.getChatWithId()).contains("jeconference")) {
                                userName = VcardHelper.getNickName(GzbJid.getJid(bm.getSenderId()));
                            } else {
                                userName = VcardHelper.getNickName(GzbJid.getJid(bm.getChatWithId()));
                            }
                            cancelNotifyContent = String.format(GzbSdk.getInstance().getCancelMessageContent(), userName);
                        }
                        // The file cancel, delete and notice insert share one transaction;
                        // setTransactionSuccessful is reached only if every step before it returns
                        // normally, the exception is logged rather than rethrown, and
                        // endTransaction in finally closes the transaction on both paths.
                        DBHelper.beginTransaction();
                        try {
                            if (bm.getType() != BaseMessage.MessageType.TEXT) GzbIMClient.getInstance().chatMessageModule().cancelFileWithDeleteMessage(archiveMessage.getId());
                            // A locally started recall needs the text message handed to the chat
                            // module, and it has to be read here, before the delete below removes
                            // its row.
                            if (GzbIMClient.getInstance().chatMessageModule().isCancelByLocal(archiveMessage.getId())) {
                                TextMessage textMessage = TextMessageHelper.getTextMessage(archiveMessage.getId());
                                GzbIMClient.getInstance().chatMessageModule().putCancelledMessage(textMessage);
                            }
                            BaseMessageHelper.deleteMessageByMessageId(mContext, archiveMessage.getId());
                            // The notice reuses the recalled message's id, stanza id, participants
                            // and timestamp so it takes the same place in the conversation; it is
                            // stored as received, read and successful, and shown in the recent
                            // list.
                            NotifyMessage notifyMessage = new NotifyMessage();
                            notifyMessage.setTextBody(cancelNotifyContent);
                            notifyMessage.setIsShowInRecent(true);
                            notifyMessage.setId(archiveMessage.getId());
                            notifyMessage.setStanzaId(archiveMessage.getId());
                            notifyMessage.setFrom(bm.getFrom());
                            notifyMessage.setTo(bm.getTo());
                            notifyMessage.setChatWithId(bm.getChatWithId());
                            notifyMessage.setDirection(BaseMessage.MessageDirection.RECEIVE);
                            notifyMessage.setUnread(false);
                            notifyMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                            notifyMessage.setTimestamp(bm.getTimestamp());
                            BaseMessageHelper.insertBaseMessage(mContext, notifyMessage);
                            DBHelper.setTransactionSuccessful();
                        } catch (Exception e) {
                            Logger.e(TAG, "handle cancel message failed:" + e);
                        } finally {
                            DBHelper.endTransaction();
                        }
                    }
                } else {
                    // A file id is first mapped to the owning message's stanza id; when no mapping
                    // exists, the archive id itself is used as the message id.
                    String msgStanzaId = FileMessageHelper.getMessageIdByFileId(archiveMessage.getId());
                    if (TextUtils.isEmpty(msgStanzaId)) {
                        msgStanzaId = archiveMessage.getId();
                    }
                    BaseMessage fm = FileMessageHelper.getFileMessage(msgStanzaId);
                    if (fm != null) {
                        String cancelNotifyContent;
                        if (fm.getDirection() != BaseMessage.MessageDirection.RECEIVE) {
                            cancelNotifyContent = String.format(GzbSdk.getInstance().getCancelMessageContent(), nickName);
                        } else {
                            String userName;
                            if (GzbJid.getJid(fm.getChatWithId()).contains("jeconference")) {
                                userName = VcardHelper.getNickName(GzbJid.getJid(fm.getSenderId()));
                            } else {
                                userName = VcardHelper.getNickName(GzbJid.getJid(fm.getChatWithId()));
                            }
                            cancelNotifyContent = String.format(GzbSdk.getInstance().getCancelMessageContent(), userName);
                        }
                        // These steps are not wrapped in a transaction and no exception is caught
                        // here.
                        GzbIMClient.getInstance().chatMessageModule().cancelFileMessage(msgStanzaId);
                        BaseMessageHelper.deleteMessageByMessageId(mContext, msgStanzaId);
                        NotifyMessage notifyMessage = new NotifyMessage();
                        notifyMessage.setTextBody(cancelNotifyContent);
                        notifyMessage.setIsShowInRecent(true);
                        notifyMessage.setId(msgStanzaId);
                        notifyMessage.setStanzaId(msgStanzaId);
                        notifyMessage.setFrom(fm.getFrom());
                        notifyMessage.setTo(fm.getTo());
                        notifyMessage.setChatWithId(fm.getChatWithId());
                        notifyMessage.setDirection(BaseMessage.MessageDirection.RECEIVE);
                        notifyMessage.setUnread(false);
                        notifyMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                        notifyMessage.setTimestamp(fm.getTimestamp());
                        BaseMessageHelper.insertBaseMessage(mContext, notifyMessage);
                    }
                }
            }
        } else if(event instanceof DelArchiveMessageEvent){
            // Deletion follows the cancel branch without writing a notice: non-text messages also
            // have their file transfer cancelled, and message ids with no stored message are
            // skipped.
            for (ArchiveMessage archiveMessage : ((DelArchiveMessageEvent) event).getArchiveMessageList()) {
                if (archiveMessage.getType().equalsIgnoreCase("message")) {
                    BaseMessage bm = BaseMessageHelper.getBaseMessageByStanzaId(archiveMessage.getId());
                    if (bm != null) {
                        if (bm.getType() != BaseMessage.MessageType.TEXT) {
                            GzbIMClient.getInstance().chatMessageModule().cancelFileMessage(archiveMessage.getId());
                        }
                        BaseMessageHelper.deleteMessageByMessageId(mContext, archiveMessage.getId());
                    }
                }else{
                    // File entries are resolved as in the cancel branch, then cancelled and
                    // deleted without first checking that a message exists.
                    String msgStanzaId = FileMessageHelper.getMessageIdByFileId(archiveMessage.getId());
                    if (TextUtils.isEmpty(msgStanzaId)) {
                        msgStanzaId = archiveMessage.getId();
                    }
                    GzbIMClient.getInstance().chatMessageModule().cancelFileMessage(msgStanzaId);
                    BaseMessageHelper.deleteMessageByMessageId(mContext,msgStanzaId);
                }
            }
        }
    }

    /**
     * Parsing stanzas into messages is not done by this handler; both methods return null.
     */
    @Override
    public BaseMessage handlerMessage(Message message) {
        return null;
    }

    @Override
    public List<BaseMessage> handlerMessageList(Message message) {
        return null;
    }
}
