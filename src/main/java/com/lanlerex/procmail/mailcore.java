/*
 * Runs a request/response exchange with a server over mail. A request is zipped JSON sent by SMTP
 * with the operation as subject, and the reply is the INBOX message whose subject is "Ret_" plus
 * the operation. processMessages finds the next IMAP UID, process fetches from there, and
 * responseMessage then sends the request, polls again after mail_sleep ms, or gives up once read
 * passes mail_loops. A found reply is fetched whole, its first attachment is unzipped and parsed
 * into a serviceResult for the listener, and the collected Ret_ messages are deleted over POP3.
 * The read counter, messages and uid are shared by these asynchronous callbacks.
 */
package com.lanlerex.procmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.util.Log;

import com.lanlerex.procmail.model.serviceResult;
import com.libmailcore.Address;
import com.libmailcore.Attachment;
import com.libmailcore.AuthType;
import com.libmailcore.IMAPFetchContentOperation;
import com.libmailcore.IMAPFetchMessagesOperation;
import com.libmailcore.IMAPFolderInfo;
import com.libmailcore.IMAPFolderInfoOperation;
import com.libmailcore.IMAPMessage;
import com.libmailcore.IMAPSession;
import com.libmailcore.IndexSet;
import com.libmailcore.MailException;
import com.libmailcore.MessageBuilder;
import com.libmailcore.MessageParser;
import com.libmailcore.OperationCallback;
import com.libmailcore.POPSession;
import com.libmailcore.Range;
import com.libmailcore.SMTPSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class mailcore {

	/**
	 * Created once in the constructor; every IMAP folder-info and fetch operation goes through it.
	 */
	private IMAPSession imapSession = null;
	/**
	 * Taken from the app's debuggable flag; when true, mail_hostname replaces the IMAP, SMTP and
	 * POP hosts read from resources.
	 */
	private boolean isDebug;
	/**
	 * mail_server is the mailbox requests are sent to; mail_user is both the login and the From
	 * address.
	 */
	String mail_server,mail_user,mail_pass,mail_hostname;
	int mail_port,mail_connect;
	/**
	 * mail_sleep is the postDelayed delay in milliseconds between rounds; mail_loops is the last
	 * round number that still polls.
	 */
	long mail_sleep,mail_loops;
	boolean sent_request;
	Context context;
	/**
	 * Round counter for the current exchange: process increments it, responseMessage uses it to
	 * choose send, poll or give up, and each ending path sets it back to 0.
	 */
	long read;
    /**
     * Set when the IMAPSession cannot be created; the constructor then returns with the session
     * still null and no settings applied.
     */
    public boolean bDataError = false;
	
	public interface OnReadMessagesListener {
        public abstract void onEvent(serviceResult result);
    }
	
	OnReadMessagesListener readMessagesHandler;
	 public void setOnReadMessagesListener(OnReadMessagesListener eventListener) {
		 readMessagesHandler = eventListener;
	    }
	 
	/**
	 * With no listener set, results are dropped; several failure paths pass null instead of a
	 * result.
	 */
	protected void fireReadMessages(serviceResult result) {
	        if (readMessagesHandler != null)
	        	readMessagesHandler.onEvent(result);
	}
	
	public class message implements Comparable<message> {
		public long index;
		public String subject;
		public IMAPMessage imapMessage;
		
		@Override
        public int compareTo(message m) {
            if (index > m.index) {
            	return(-1);
            }
            else if (index < m.index) {
            	return(1);
            }
            else {
            	return(0);            	
            }
        }		
	}
	
	/**
	 * Port, connection type, sleep and loop count are parsed from string resources, so a
	 * non-numeric value throws and the outer catch only prints it, leaving later fields unset.
	 */
	public mailcore(Context _context,String user, String pwd){
			try{
				sent_request = false;
				context = _context;

                if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
					isDebug = true;
				}
				else{
					isDebug = false;					
				}
				mail_hostname = context.getText(R.string.mail_hostname).toString();
				mail_user = user;
				mail_pass = pwd;
		    	mail_port = Integer.parseInt(context.getText(R.string.mail_port).toString());
		    	mail_connect = Integer.parseInt(context.getText(R.string.mail_connect).toString());
		    	mail_server = context.getText(R.string.mail_server).toString();
		    	mail_sleep = Integer.parseInt(context.getText(R.string.mail_sleep).toString());
		    	mail_loops = Integer.parseInt(context.getText(R.string.mail_loops).toString());
		    	read = 0;
		    	try {
		    		imapSession = new IMAPSession();
                }catch(Exception e){
                    bDataError = true;
                    return;
                }
		    	// In debug builds the IMAP host from resources is overwritten right away by
		    	// mail_hostname.
		    	imapSession.setHostname(context.getText(R.string.mail_imap_hostname).toString());
		    	if (isDebug){
		    		imapSession.setHostname(mail_hostname);
		    	}
                imapSession.setUsername(mail_user);
                imapSession.setPassword(mail_pass);
                imapSession.setPort(mail_port);
                imapSession.setConnectionType(mail_connect);
			}
        	catch(Exception e){
        		e.printStackTrace();
        	}
	}
	
	private IMAPFetchMessagesOperation fetchMessagesOp;
	public void processMessages(final String operation,final String body){	    	
    	uid = 1;
    	// uidNext minus 1 is the highest UID handed out so far, so the fetch covers the latest
    	// existing message plus later arrivals; e.g. uidNext 120 starts the fetch at UID 119.
    	final IMAPFolderInfoOperation infoOp = imapSession.folderInfoOperation("INBOX");
    	infoOp.start(new OperationCallback() {
        @Override
        public void succeeded() {
            IMAPFolderInfo info = infoOp.info();
            uid = info.uidNext() - 1;
            process(operation,body,uid);
        }

        @Override
            public void failed(MailException e) {
              messages = null;
              read = 0;
              // This failure path reports a result with text from errorMessage rather than null.
              serviceResult result = new serviceResult("0",errorMessage(e.errorCode()),null);
              fireReadMessages(result);
            }
          });    	
      }

	private List<IMAPMessage> messages;
	long uid;
	/**
	 * Each call counts as one round; the fetch kind value passed to IMAP depends only on the
	 * operation name, and the callbacks pass the fetched list to responseMessage or end the
	 * exchange with null.
	 */
	public void process(final String operation,final String body,long firstUid){
		try{	
			    sent_request = false;
			    read ++;
		    	if (operation.equals("getNewsV2") || operation.equals("getNewsDetailsV2"))
		    		fetchMessagesOp = imapSession.fetchMessagesByUIDOperation("INBOX",
		          		2,
		          		IndexSet.indexSetWithRange(new Range(firstUid,Range.RangeMax)));
		    	else
		    		fetchMessagesOp = imapSession.fetchMessagesByUIDOperation("INBOX",
		          		6,
		          		IndexSet.indexSetWithRange(new Range(firstUid,Range.RangeMax)));
		
		    	fetchMessagesOp.start(new OperationCallback() {
			       public void succeeded() {
			    		Log.e("IMAP","Success");
			            messages = fetchMessagesOp.messages();
			            responseMessage(operation,body,messages);
			        }
			        public void failed(MailException e) {
			        	Log.e("IMAP","failed");
			        	messages = null;
			    		read = 0;
			        	fireReadMessages(null);
			        }
			    });
		}catch(Exception e){
			read = 0;
			e.printStackTrace();
		}
    }
	
    /**
     * Keeps the messages whose subject starts with "Ret_", sorted by descending sequence number.
     * The largest UID among all fetched messages, replies or not, goes into the private "max_uid"
     * preferences under the key "uid". Null entries are skipped, and an exception partway through
     * keeps the entries gathered so far.
     */
    private List<message> getAllMessage(List<IMAPMessage> messages) {
    	List<message> aMessage = new ArrayList<message>();
    	long max_uid = 1;
    	try{
	    	for (IMAPMessage msg : messages) {
	    		if (msg != null){
		    		String subject = msg.header().extractedSubject();
		    		long _uid = msg.uid();
		    		if (_uid > max_uid)
		    			max_uid = _uid;
		    		if (subject != null && subject.startsWith("Ret_")){
			    		long index = msg.sequenceNumber();
	
			    		message _msg = new message();
			    		_msg.index = index;
			    		_msg.subject = subject;
			    		_msg.imapMessage = msg;
			    		aMessage.add(_msg);
		    		}
	    		}
	    	}	
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	// max_uid starts at 1, so the preference is written only when a UID above 1 was seen.
    	if (max_uid > 1){
	    	SharedPreferences settings = context.getSharedPreferences("max_uid", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
			editor.putString("uid", String.valueOf(max_uid));
			editor.commit();
    	}

    	Collections.sort(aMessage);
     
    	return aMessage;
	}
	
	/**
	 * Exact subject match over a list sorted by descending index, so the first hit is the matching
	 * reply with the highest sequence number; returns null when there is none.
	 */
	private message find(String subject,List<message> aMessage){
		
		for (message msg : aMessage) {
			if (msg.subject.equals(subject)){
				return(msg);
			}
		}
		return(null);
	}
	
	/**
	 * Sends one request mail to mail_server with the operation as subject. It carries an empty
	 * text/plain part and the zipped body attached as coocu.zip. After a successful send, it waits
	 * mail_sleep ms and restarts the cycle through processMessages.
	 */
	private void requestMessage(final String operation,final String body) throws InterruptedException{
		SMTPSession smtpSession = new SMTPSession();
		smtpSession.setHostname(context.getText(R.string.mail_smtp_hostname).toString());
		if (isDebug){
			smtpSession.setHostname(mail_hostname);
			smtpSession.setAuthType(AuthType.AuthTypeSASLLogin);
		}
		else{
			smtpSession.setPassword(mail_pass);
		}
		smtpSession.setUsername(mail_user);
		// SMTP over TLS, so that the password and the request never travel in clear
		smtpSession.setPort(465);
		smtpSession.setConnectionType(4);
		
		MessageBuilder builder = new MessageBuilder();

		Address aTo = new Address();
		aTo.setDisplayName(mail_server);
		aTo.setMailbox(mail_server);
		List<Address> to = Arrays.asList(aTo);
		builder.header().setTo(to);
		
		Address aFrom = new Address();
		aFrom.setDisplayName(mail_user);
		aFrom.setMailbox(mail_user);		
		builder.header().setFrom(aFrom);
		builder.header().setSubject(operation);
		
		// The body is compressed into a one-entry zip; responseMessage reverses this with unzip on
		// the reply's first attachment.
		final byte[] baContent = zip(body);
		Attachment attParent = Attachment.attachmentWithText("");
		attParent.setMimeType("text/plain");
		builder.addAttachment(attParent);
		
		Attachment att = Attachment.attachmentWithRFC822Message(baContent);
		att.setFilename("coocu.zip");
		att.setMimeType("application/zip");
		builder.addAttachment(att);
		builder.attachments();

		smtpSession.sendMessageOperation(builder.data()).start(new OperationCallback() {
			public void succeeded() {
			    Log.e("SMTP","succeeded");
			    // A no-argument Handler binds to the calling thread's Looper, so the delayed retry
			    // runs on the thread that delivers this callback.
			    final Handler handler = new Handler();
			    handler.postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	processMessages(operation,body);
			        }
			    }, mail_sleep);				
			}
			   
			    public void failed(MailException e) {
			    	Log.e("SMTP","failed");
			    	read = 0;
			    	fireReadMessages(null);
			  }
			});
		
	}
	
	private void responseMessage(final String operation,final String body,List<IMAPMessage> messages){
		try{
			final List<message> aMessage = getAllMessage(messages);
			
			// With no reply found, round 1 sends the request, rounds 2 through mail_loops poll
			// again after mail_sleep ms, and any later round ends with null; e.g. with mail_loops
			// 5, rounds 2 to 5 poll and round 6 gives up.
			if (aMessage.size() == 0){
				if (read < 2){
					requestMessage(operation,body);
				}
				else if (read <= mail_loops){
					final Handler handler = new Handler();
				    handler.postDelayed(new Runnable() {
				        @Override
				        public void run() {
				        	processMessages(operation,body);
				        }
				    }, mail_sleep);
				}else{
					read = 0;
			    	fireReadMessages(null);
				}
				return;
			}else{
				// If there are Ret_ messages but none for this exact operation, the same
				// send/poll/give-up choice applies as for an empty list.
				final message _msg = find("Ret_"+operation,aMessage);
				if (_msg == null){
	            	if (read < 2){
	            		requestMessage(operation,body);
					}
					else if (read <= mail_loops){
						final Handler handler = new Handler();
					    handler.postDelayed(new Runnable() {
					        @Override
					        public void run() {
					        	processMessages(operation,body);
					        }
					    }, mail_sleep);
					}else{
						read = 0;
				    	fireReadMessages(null);
					}
	            	return;
				}
                // The first fetch returns headers only, so the matching message is fetched again
                // in full by UID before its attachments are parsed.
                final IMAPFetchContentOperation imapFetchContentOperation = imapSession.fetchMessageByUIDOperation("INBOX",_msg.imapMessage.uid());   
                imapFetchContentOperation.start(new OperationCallback() {
                	@Override
                    public void succeeded() {
						MessageParser msg = MessageParser.messageParserWithData(imapFetchContentOperation.data());
						Object[] aAtt = msg.attachments().toArray();
						
			    		try{
                            // Only the first attachment is read. Its zip must hold UTF-8 JSON with
                            // a "message" object carrying "type" and "code". A missing key or
                            // parse error lands in the catch below and ends the exchange with
                            // null.
                            byte[] byAtt = ((Attachment)aAtt[0]).data();
                            String _body = unzip(byAtt);
			    			JSONObject jResponse = new JSONObject(_body);
                            JSONObject jResponseMessage = jResponse.getJSONObject("message");
                            String type = jResponseMessage.getString("type");
                            String code = jResponseMessage.getString("code");
                            // For type "0", the numeric code is replaced by its text from
                            // mailErrorMessage; a non-numeric code throws into the catch below.
                            if (type.equals("0")) {
                            	int iErrorCode = Integer.valueOf(code);
                            	code = mailErrorMessage(iErrorCode);
                            }
                            JSONObject jResponseMResult = new JSONObject();
                            // "result" is optional; when it is missing, the empty JSONObject made
                            // above is kept.
                            try {
                            	jResponseMResult = jResponseMessage.getJSONObject("result");
                            } catch (Exception e) {
                            }
                            serviceResult result = new serviceResult();
                            
                            result.setOperation(operation);
                            result.setType(type);
                            result.setText(code);
                            result.setResult(jResponseMResult);

                            // read is reset before the listener runs, so an exchange started from
                            // the listener begins with a fresh send round.
                            read = 0;
                            fireReadMessages(result);
                            
                            // Deletes every collected Ret_ message, not just the matching one,
                            // after the listener has been called.
                            deleteMessages(aMessage);
			    		}catch(Exception ox){
			    			ox.printStackTrace();
							read = 0;
							fireReadMessages(null);
			    		}
                    }
                    
                    @Override
                    public void failed(MailException e) {
                    	read = 0;
                    	fireReadMessages(null);
                    }
                });
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Opens a POP session with the same credentials and issues one delete per message, using its
	 * IMAP sequence number as the index; outcomes are only logged.
	 */
	private void deleteMessages(List<message> aMessage){
		POPSession popSession = new POPSession();
		popSession.setHostname(context.getText(R.string.mail_pop_hostname).toString());
		if (isDebug){
			popSession.setHostname(mail_hostname);
		}
		popSession.setUsername(mail_user);
		popSession.setPassword(mail_pass);
		// POP3 over TLS, so that the password never travels in clear
		popSession.setPort(995);
		popSession.setConnectionType(4);

		for (message msg : aMessage) {
		    IndexSet indexSet = IndexSet.indexSetWithIndex(msg.index);
		    popSession.deleteMessagesOperation(indexSet).start(new OperationCallback() {
		        public void succeeded() {
		            Log.e("POP3", "succeeded");
		        }
		        public void failed(MailException e) {
		            Log.e("POP3", "Error");
		        }
		    });			
		}		
		
	}

    //COMPRESS *************************************************************************************

    private byte[] zip(String _data) {
    	// Writes the string as the single entry coocu.json, using the platform default charset of
    	// getBytes; on IOException, whatever bytes were written so far are returned.
    	ByteArrayOutputStream baOut = new ByteArrayOutputStream();
        try {
            ZipOutputStream zos = new ZipOutputStream(baOut);
            ZipEntry _zipentry = new ZipEntry("coocu.json");
        	zos.putNextEntry(_zipentry);
        	zos.write(_data.getBytes());
        	zos.closeEntry();
        	zos.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return baOut.toByteArray();
    }	
    
    //UNCOMPRESS *************************************************************************************
	private String unzip(byte[] data) {
		// Reads every entry but keeps only the bytes of the last one, decoded as UTF-8; on
		// IOException the empty string is returned.
		String _json = "";
		try {
			byte[] buffer = new byte[1024];
			ByteArrayInputStream baIn = new ByteArrayInputStream(data);
			ZipInputStream zis = new ZipInputStream(baIn);
			ZipEntry zipEntry = zis.getNextEntry();
			byte[] baOut = null;
			while (zipEntry != null) {
				ByteArrayOutputStream entryOut = new ByteArrayOutputStream();
				int len;
				while ((len = zis.read(buffer)) != -1) {
					entryOut.write(buffer, 0, len);
				}
				baOut = entryOut.toByteArray();
				zis.closeEntry();
				zipEntry = zis.getNextEntry();
			}
			zis.close();
			_json = new String(baOut,"UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _json;
	}	
	
	/**
	 * Maps the error code of a failed folder-info request to Spanish user text; codes other than 1
	 * and 5 get the generic connection message.
	 */
	private String errorMessage(int e){
		String message = "Error de conexión";
		
		switch(e){
			case 1: message = "No se pudo establecer conexión con el servidor"; break;
			case 5: message = "No se pudo conectar con esas credenciales"; break;			
		}
		return(message);
	}
	
	/**
	 * Maps server codes 2 through 14 from a type "0" reply to Spanish user text; any other code
	 * falls back to the generic connection message.
	 */
	private String mailErrorMessage(int code){
		String message = "Error de conexión";
		
		switch(code){
			case 2: message = "No existe el usuario"; break;
			case 3: message = "Rango de fecha para calendario y eventos obligatorio"; break;
			case 4: message = "No existe la provincia"; break;
			case 5: message = "No se pudo enviar la contraseña"; break;
			case 6: message = "No se pudo guardar la contraseña"; break;
			case 7: message = "La cuenta de usuario está inactiva"; break;
			case 8: message = "El correo electrónico no existe"; break;
			case 9: message = "Ya existe un cliente con ese nick o para esa cuenta de correo"; break;
			case 10: message = "El cliente no pudo ser registrado"; break;
			case 11: message = "Usuario o contaseña incorrectos"; break;
			case 12: message = "Usted no tiene permisos para acceder a este servicio"; break;
			case 13: message = "No se pudo enviar el código de activación"; break;
			case 14: message = "Ya existe el evento"; break;
		}		
		return(message);

	}


}
