/*
 * Posts one comment to a comment server on a background thread and reports the outcome on the UI
 * thread. run builds the chat XML from the escaped mail and text, fetches a post key through
 * VideoActions.fetchPostKey with the shared cookie store, then POSTs the XML as UTF-8 to postUrl.
 * On every caught path it posts hideProgress to actions.handler and then clears
 * actions.commentBusy, whether the post succeeded or not.
 */
package com.ralnevex.nicoid;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

final class CommentPostTask implements Runnable {

  final VideoActions actions;
  final boolean official;
  final int vpos;
  final String mail;
  final String text;
  /**
   * Inserted verbatim between "<chat " and postkey=, so it must be empty or end with a space to
   * keep the attributes apart.
   */
  final String chatAttributes;
  final String thread;
  final String blockNo;
  final String acceptLanguage;
  final String postUrl;

  CommentPostTask(VideoActions actions, boolean official, int vpos, String mail, String text, String chatAttributes, String thread, String blockNo, String acceptLanguage, String postUrl) {
    this.actions = actions;
    this.official = official;
    this.vpos = vpos;
    this.mail = mail;
    this.text = text;
    this.chatAttributes = chatAttributes;
    this.thread = thread;
    this.blockNo = blockNo;
    this.acceptLanguage = acceptLanguage;
    this.postUrl = postUrl;
  }

  @Override
  public void run() {

    HttpClient httpClient = new DefaultHttpClient();
    HttpContext httpContext = new BasicHttpContext();
    // Sharing actions.cookieStore lets both the post-key request and the comment POST send the
    // session cookies held by VideoActions.
    httpContext.setAttribute(ClientContext.COOKIE_STORE, actions.cookieStore);

    // Both values are milliseconds: reads wait up to 10 s and connecting up to 13 s.
    httpClient.getParams().setParameter("http.socket.timeout", 10 * 1000);
    httpClient.getParams().setParameter("http.connection.timeout", 13 * 1000);

    // "184 " is included unless official is true.
    String xmlAnonymous = "184 ";
    if (official)
      xmlAnonymous = "";

    // Example: official=false with mail "red" gives "184  red" (two spaces). With an empty mail
    // it is just "184 ".
    String xmlMail = "";
    // Example: official=true with mail "red" gives " red", because the joining space is added even
    // when the prefix is empty.
    if (mail != null && mail.length() != 0)
      xmlMail = xmlAnonymous + " " + mail;
    else
      xmlMail = xmlAnonymous;

    // Both values are escaped because a quote in mail would end the attribute early and a '<' in
    // text would open a tag. Example: vpos 1200, text "a<b" gives vpos="1200" mail="184 "
    // >a&lt;b</chat>.
    String xmlBody = "vpos=" + "\"" + vpos + "\"" + " mail=" + "\"" + escapeXml(xmlMail) + "\"" + " " + ">" + escapeXml(text) + "</chat>";

    try {

      // A fresh post key is requested right before each post, through the same cookie-bearing
      // context.
      String mailSend = "<chat " + chatAttributes + "postkey=\"" + VideoActions.fetchPostKey(httpClient, httpContext, thread, blockNo, acceptLanguage) + "\" " + xmlBody;      

      HttpPost postRequest = new HttpPost(postUrl);

      StringEntity xmlEntity = new StringEntity(mailSend, "UTF-8");

      postRequest.setEntity(xmlEntity);
      HttpResponse response = httpClient.execute(postRequest, httpContext);

      int status = response.getStatusLine().getStatusCode();

      if(status==200){
        // read the response body
        new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
      }
      
      // Any status other than 200 counts as failure; success also calls onCommentPosted so the
      // listener can react.
      if (status != 200) {
        
        actions.handler.post(new Runnable() {
          @Override
          public void run() {
            NicoidUtils.showErrorToast(actions.activity.getString(R.string.videoapiCommentPostFail), actions.activity);
          }
        });

      } else {

        actions.handler.post(new Runnable() {
          @Override
          public void run() {
            NicoidUtils.showErrorToast(actions.activity.getString(R.string.videoapiCommentPostSuccess), actions.activity);
            actions.listener.onCommentPosted();
          }
        });

      }

    } catch (Exception e) {

      // Network errors, including timeouts from the parameters above, end here and show the
      // no-connection text instead of the post-failure text.
      actions.handler.post(new Runnable() {
        @Override
        public void run() {
          NicoidUtils.showErrorToast(actions.activity.getString(R.string.videoapiNotConnection), actions.activity);
        }
      });

      e.printStackTrace();

    } finally {

      // Each run creates its own client, so shutting it down here releases only this task's
      // connections.
      httpClient.getConnectionManager().shutdown();

    }

    // Reached after success, failure or a caught exception, so the progress indicator is always
    // hidden and commentBusy reset.
    actions.handler.post(new Runnable() {
      @Override
      public void run() {
        actions.listener.hideProgress();
      }
    });
    
    // Written from this worker thread, not from the UI thread.
    actions.commentBusy = false;
    
  }

  /**
   * Replaces the five XML-special characters with entities, so "a&b" becomes &quot;a&amp;b&quot;;
   * a null value becomes the text null through String.valueOf.
   */
  private static String escapeXml(String value) {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
}
