/*
 * Decides whether a received email is a valid push-to-talk message and, if it is, returns its
 * audio attachment. isValidPttMessage takes the first named attachment from findFirstAttachment,
 * requires an audio type and a nonzero size, reads the from, code2 and code fields from the first
 * text/plain part, and compares a recomputed SHA hash with the code the message carries. A failed
 * check logs a reason and yields null.
 */
package com.obmetra.ptt;

import android.net.Uri;
import android.util.Log;

import com.obmetra.email.Account;
import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Body;
import com.obmetra.email.mail.Message;
import com.obmetra.email.mail.MessagingException;
import com.obmetra.email.mail.Multipart;
import com.obmetra.email.mail.Part;
import com.obmetra.email.mail.internet.MimeUtility;
import com.obmetra.email.mail.store.LocalStore.LocalAttachmentBodyPart;
import com.obmetra.email.provider.AttachmentProvider;
import com.obmetra.jsputils.EncodingUtils;

public class MessageUtils {

    public static final String LOG_TAG = MessageUtils.class.getSimpleName();

    public static LocalAttachmentBodyPart isValidPttMessage(Account account, Message message) throws MessagingException {
    	
    	LocalAttachmentBodyPart output = null;
    	Part attachment = MessageUtils.findFirstAttachment(message, 0);
    	if (attachment == null) {
    		Log.d(LOG_TAG, "received msg has no attachment");
    	} else {
	    	String attachmentMimeType = MimeUtility.unfoldAndDecode(attachment.getContentType());
    		if (!attachmentMimeType.startsWith("audio/")) {
    			Log.d(LOG_TAG, "received msg attachment is wrong mime type");
    		} else {
	        	String attachmentName = MimeUtility.getHeaderParameter(attachmentMimeType, "name");
	        	if (attachmentName == null) {
	        		Log.d(LOG_TAG, "received msg attachment has no name");
	        	} else {
	    	        String disposition = MimeUtility.unfoldAndDecode(attachment.getDisposition());
	    	        // A missing or non-numeric size parameter makes parseInt throw instead of
	    	        // yielding null.
	    	        int size = Integer.parseInt(MimeUtility.getHeaderParameter(disposition, "size"));
	        		if (size == 0) {
	            		Log.d(LOG_TAG, "received msg has zero size attachment");
	        		} else {
	        			// the verification codes are carried in the plain text body
	        			Part partBody = MimeUtility.findFirstPartByMimeType(message, "text/plain");
	        			if (partBody == null) {
	        				Log.d(LOG_TAG, "received msg is missing a body");
	        			} else {
	        				String body = MimeUtility.getTextFromPart(partBody);
	        				String fromCode = null, code = null, code2 = null;
	        				// Each field runs from just after its label up to and including the
	        				// next '='; for a body "from:abc= code2:xyz=" the from label is at 0
	        				// and the '=' at 8, so fromCode is substring(5, 9) = "abc=", and code2
	        				// is then searched for from index 8 on.
	        				int iStart = body.indexOf("from:");
	        				if (iStart >= 0 && body.indexOf("=", iStart) >= 0) {
	        					int iEnd = body.indexOf("=", iStart);
	        					fromCode = body.substring(iStart+"from:".length(), iEnd+1);

	        					iStart = body.indexOf("code2:", iEnd);
	        					if (iStart >= 0 && body.indexOf("=", iStart) >= 0) {
	        						iEnd = body.indexOf("=", iStart);
	        						code2 = body.substring(iStart+"code2:".length(), iEnd+1);
	        					}
	        				}
	        				// iStart is -1 here when the body has no from label, or has one with
	        				// no code2 label after it, so the code search then covers the whole
	        				// body.
	        				if (iStart < 0) {
	        					iStart = 0;	// start from beginning of string
	        				}
	        				// The plain code is read only when no code2 was parsed, so a message
	        				// carrying both is checked against code2 alone.
	        				if (code2 == null) {
	        					iStart = body.indexOf("code:", iStart);
	        					if (iStart >= 0 && body.indexOf('=', iStart) >= 0) {
	        						int iEnd = body.indexOf('=', iStart);
	        						code = body.substring(iStart+"code:".length(), iEnd+1);
	        					}
	        				}
	        				if (code2 == null && code == null) {
	        					Log.d(LOG_TAG, "no code in message");
	        				} else {
	        					// recalculate the codes to verify the message
	        					
	        					if (code2 != null) {
		        					// code2 is a hash of from code,subject,size
		        					StringBuilder buf = new StringBuilder();
		        					buf.append(fromCode);
		        					buf.append(",").append(message.getSubject());
		        					buf.append(",").append(size);
		        					// For fromCode "abc=", subject "Hi" and size 1200 the hashed
		        					// string is "abc=,Hi,1200", and its SHA result must equal the
		        					// parsed code2 exactly, trailing '=' included.
		        					String code2_calculated = EncodingUtils.shaEncode(buf.toString());
		        					
		        					if (!code2_calculated.equals(code2)) {
		        						Log.d(LOG_TAG, "received msg code2 mismatch");
		        						return null;
		        					}
	        					}
	        					
	        					Address[] arrFrom = message.getFrom();
	        					// code is a hash of from address,subject,size
	    						if (code2 == null) {
		        					StringBuilder buf = new StringBuilder();
		        					// Address.toString of the whole From array is hashed, so the
		        					// result depends on how every From address renders.
		        					buf.append(Address.toString(arrFrom));
		        					buf.append(",").append(message.getSubject());
		        					buf.append(",").append(size);
		        					String codeCalculated = EncodingUtils.shaEncode(buf.toString());
		        					
		        					if (!codeCalculated.equals(code)) {
		        						Log.d(LOG_TAG, "received msg code mismatch");
		        						return null;
		        					}
	    						}
	    						
	    						// The cast requires the attachment to be a locally stored part,
	    						// which also supplies the id for the content URI checked next.
	    						output = (LocalAttachmentBodyPart)attachment;
	    						
	    						Uri uri = AttachmentProvider.getAttachmentUri(account, output.getAttachmentId());
	    						if (uri == null) {
	        	            		Log.d(LOG_TAG, "received msg attachment has no uri");
	        	            		output = null;
	        					}
	        					
	        				}
	        			}
	        		}
	        	}
    		}
    	}

    	return output;
    }

	/**
	 * Searches depth first: a part whose content type has a name parameter is returned itself;
	 * otherwise each child of a multipart body is searched in order and the first hit wins, and a
	 * non-multipart body without a name yields null.
	 */
	public static Part findFirstAttachment(Part part, int depth) throws MessagingException {
		String contentType = part.getContentType();

		Part output = null;
		// get attachment name
		String name = MimeUtility.getHeaderParameter(
				MimeUtility.unfoldAndDecode(contentType), "name");
		if (name != null) {
	        String disposition = MimeUtility.unfoldAndDecode(part.getDisposition());
	        // A named part with a missing size parameter makes parseInt throw, which ends the
	        // whole search.
	        int size = Integer.parseInt(MimeUtility.getHeaderParameter(disposition, "size"));

	        // A named part that is not a LocalAttachmentBodyPart makes this cast throw.
	        output = (LocalAttachmentBodyPart)part;
		} else {
			Body body = part.getBody();
			if (body instanceof Multipart) {
				Multipart mp = (Multipart)body;
				for (int i = 0 ; i < mp.getCount() ; i++) {
					Part part2 = mp.getBodyPart(i);
					output = findFirstAttachment(part2, depth+1);
					if (output != null) {
						break;
					}
				}
			}
		}		
		return output;
	}    
}
