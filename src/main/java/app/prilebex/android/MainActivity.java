/*
 * Hosts the web client in one full-screen WebView and connects it to Android features: media
 * permissions, file picking, downloads, fullscreen video, screen sharing, push targets and a
 * background call service. Navigation, popups, downloads and bridge messages are checked with
 * trusted(), so only the home origin stays in the WebView and other http(s) links go to
 * external(). Two message listeners take JSON from the page, and screenEvent and pushEvent answer
 * it through evaluateJavascript. The callWatch loop polls the page every second and drives
 * CallService, TelecomCalls and the keep-screen-on flag from what it reads. The disposed flag, set
 * on renderer loss or destruction, makes late callbacks return early.
 */
package app.prilebex.android;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * HOME is loaded at start and by the retry button, and it is the only origin rule given to both
   * message listeners.
   */
  static final String HOME = "https://server.example";
  /**
   * Replaced on create and on every resume, and cleared in onDestroy only while it still points at
   * this instance, so a recreated activity is not cleared by the old one's teardown.
   */
  static WeakReference<MainActivity> current = new WeakReference<>(null);
  final AppUpdates appUpdates = new AppUpdates(this);
  final CallSetup callSetup = new CallSetup(this);
  WebView web; LinearLayout offline; View fullscreen; WebChromeClient.CustomViewCallback fullscreenCallback; FrameLayout root;
  /**
   * pendingPermission and fileCallback each hold at most one outstanding WebView request, and each
   * must be answered once; screenRequest is the id of a screen-share request waiting on the system
   * capture dialog.
   */
  PermissionRequest pendingPermission; ValueCallback<Uri[]> fileCallback; boolean screenAudioRequested = false; String screenRequest = null; JSONObject pushTarget = null; boolean disposed = false;
  /**
   * A SystemClock.elapsedRealtime value in milliseconds; callWatch will not try to start
   * CallService before it.
   */
  long voiceRetryAfter = 0;
  /**
   * Set by showOffline and cleared in onPageStarted, so onPageFinished does not reveal the WebView
   * over a failed main-frame load.
   */
  boolean failedNavigation = false;

  public void onCreate(Bundle saved) {
    super.onCreate(saved); CrashDiagnostics.install(this); DeliveryDiagnostics.start(this); current = new WeakReference<>(this);
    root = new FrameLayout(this); root.setBackgroundColor(Color.rgb(16, 18, 25)); setContentView(root);
    // Pads the root by the system bars, display cutout and keyboard so the page is never drawn
    // under them; the insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((v,i)->{
      if (Build.VERSION.SDK_INT >= 30){
        Insets m = i.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        v.setPadding(m.left,m.top,m.right,m.bottom);
      }else{ v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); }
      return i;
    });
    web = new WebView(this); web.setBackgroundColor(Color.rgb(16,18,25)); root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    // Pages may open windows only from a user gesture, because automatic window opening is off and
    // onCreateWindow also needs the gesture flag.
    WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(false); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setUserAgentString(s.getUserAgentString() + " PRILEBEXAndroid/0.1.30");
    CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    // Remote WebView debugging is on only when the app is built debuggable.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.addWebMessageListener(web, "PrilebexPhoneBridge", Collections.singleton(HOME), (view,message,origin,main,reply)->{
      // Besides the listener's origin rule, the sender must be the main frame and both the message
      // origin and the WebView's current URL must pass trusted().
      if(!main||!trusted(String.valueOf(origin))||!trusted(view.getUrl()))return; try{
        // Messages over 100000 characters are ignored, and the id must be 16 to 80 letters, digits
        // or hyphens, so an id such as "abc" drops the message silently.
        String raw=message.getData(); if(raw==null||raw.length()>100000)return; JSONObject req=new JSONObject(raw); String id=req.optString("id"); if(!id.matches("[a-zA-Z0-9-]{16,80}"))return;
        // "start" needs the activity resumed, a call active, no request already pending and no
        // share running, or else an error goes back to the page. "stop" clears only a matching
        // pending id and stops only a share whose session matches. Any other type is passed to the
        // running share.
        switch(req.optString("type")){ case"start": if(!resumed||!callActive||screenRequest!=null||ScreenShareService.active!=null){screenEvent(new JSONObject().put("id",id).put("type","error").put("message","Join a voice call before sharing your screen.")); return;} screenRequest=id; screenAudioRequested=req.optBoolean("audio",false); startActivityForResult(((MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(),104); break; case"stop": if(id.equals(screenRequest))screenRequest=null; if(ScreenShareService.active!=null&&id.equals(ScreenShareService.active.session))stopScreenShare(); break; default: if(ScreenShareService.active!=null)ScreenShareService.active.receive(req);}
      }catch(Exception e){stopScreenShare(); Toast.makeText(this,"Could not start screen sharing. Try again.",Toast.LENGTH_LONG).show();}
    });
    // Push bridge messages are capped at 4096 characters; any parse or sync exception is
    // swallowed.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.addWebMessageListener(web, "PrilebexPushBridge", Collections.singleton(HOME), (view,m,o,main,r)->{
      if(!main||!trusted(String.valueOf(o))||!trusted(view.getUrl()))return;
      // An "opened" message acknowledges the pending push target and clears it; any other message
      // is synchronised and then the pending target is sent again.
      try{ String raw=m.getData(); if(raw==null||raw.length()>4096)return; JSONObject bridge=new JSONObject(raw); if(bridge.optString("type").equals("opened")){pushTarget=null;return;} PushService.synchronize(this,bridge); deliverPushTarget(); }catch(Exception e){}
    });
    // Read before the first load so a target from a tapped notification is ready once the page
    // syncs or the activity resumes.
    readPushIntent(getIntent());
    web.setWebViewClient(new WebViewClient(){
      // Only main-frame navigations are checked; a trusted URL stays in the WebView and anything
      // else is handed to external() and cancelled here.
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ if(!r.isForMainFrame())return false; String u=r.getUrl().toString(); if(trusted(u))return false; external(r.getUrl()); return true; }

      // Any new page load denies a waiting media request, ends screen sharing and drops
      // keep-screen-on, so nothing granted to the old page carries over.
      public void onPageStarted(WebView v,String u,Bitmap f){ if(disposed||v!=web)return; cancelPermission(); stopScreenShare(); failedNavigation=false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
      // Reveals the page only for a trusted URL with no error since the load began, flushes
      // cookies, then tags the document and re-renders when the page's state and renderMode
      // globals exist.
      public void onPageFinished(WebView v,String u){ if(!disposed&&v==web&&trusted(u)&&!failedNavigation){offline.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); CookieManager.getInstance().flush(); web.evaluateJavascript("(()=>{document.documentElement.classList.add('prilebex-android');if(typeof state!=='undefined'&&state&&typeof renderMode==='function')renderMode();return true;})()",null);} }
      public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){ if(r.isForMainFrame())showOffline(); }
      // Only 5xx main-frame responses switch to the offline screen; 4xx pages are shown as served.
      public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse res){ if(r.isForMainFrame()&&res.getStatusCode()>=500) showOffline(); }
      // Every TLS certificate error cancels the load and shows the offline screen.
      public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){ h.cancel(); showOffline(); }
      // Returning true keeps the app process alive after the renderer exits; the dead WebView is
      // torn down like onDestroy and the activity is recreated with a new one.
      public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d){
        CrashDiagnostics.record(MainActivity.this, "WebView renderer exited; crash=" + d.didCrash());
        // disposed is set first so the callWatch callback and bridge handlers return early during
        // teardown.
        disposed = true; appUpdates.close(); callSetup.close(); handler.removeCallbacks(callWatch); pendingPermission=null; fileCallback=null; web=null; stopCallService();
        root.removeView(v); v.destroy(); recreate(); return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient(){
      // The throwaway WebView only catches the popup's first navigation: a trusted URL is loaded
      // into the main WebView, anything else goes to external(), and the throwaway is then
      // destroyed.
      public boolean onCreateWindow(WebView v,boolean d,boolean u,Message m){ if(!u||!trusted(v.getUrl()))return false; WebView tmp=new WebView(MainActivity.this); tmp.setWebViewClient(new WebViewClient(){public boolean shouldOverrideUrlLoading(WebView x,WebResourceRequest r){Uri uri=r.getUrl(); if(trusted(uri.toString()))web.loadUrl(uri.toString()); else external(uri); x.destroy(); return true;}}); ((WebView.WebViewTransport)m.obj).setWebView(tmp); m.sendToTarget(); return true; }
      // Handled on the UI thread because requestMedia touches activity state and may start a
      // system permission dialog.
      public void onPermissionRequest(PermissionRequest r){runOnUiThread(()->requestMedia(r));}
      // Clears the pending request only when it is the one the page withdrew, so a newer request
      // is kept.
      public void onPermissionRequestCanceled(PermissionRequest r){if(pendingPermission==r)pendingPermission=null;}
      public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> c,FileChooserParams p){
        // A chooser still waiting is answered with null before being replaced, since each callback
        // must be answered once.
        if(!trusted(v.getUrl()))return false; if(fileCallback!=null)fileCallback.onReceiveValue(null); fileCallback=c;
        Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
        // MIME filters are passed only when the first accepted type is non-empty; otherwise the
        // picker accepts any type.
        String[] accepted=p.getAcceptTypes(); if(accepted.length>0&&!accepted[0].isEmpty()) i.putExtra(Intent.EXTRA_MIME_TYPES,accepted);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,p.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE);
        // With no picker app the callback is answered with null at once; returning true still
        // tells the WebView the chooser was handled.
        try{startActivityForResult(i,101);}catch(ActivityNotFoundException e){fileCallback.onReceiveValue(null);fileCallback=null;}
        return true;
      }
      // A second fullscreen view is refused by hiding it at once; otherwise the view covers the
      // root, the WebView is hidden and system bars hide until swiped.
      public void onShowCustomView(View v,CustomViewCallback cb){ if(fullscreen!=null){cb.onCustomViewHidden();return;} fullscreen=v; fullscreenCallback=cb; root.addView(v,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); web.setVisibility(View.GONE); if(Build.VERSION.SDK_INT>=30){ getWindow().getInsetsController().hide(WindowInsets.Type.systemBars()); getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);} else root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
      public void onHideCustomView(){exitFullscreen();}
    });
    // Untrusted download URLs are opened externally, so WebView cookies are attached only to
    // trusted ones; the file name is guessed from the URL, content disposition and MIME type.
    web.setDownloadListener((u,ua,cd,mt,len)->{ if(!trusted(u)){external(Uri.parse(u));return;} try{ DownloadManager.Request r=new DownloadManager.Request(Uri.parse(u)); String c=CookieManager.getInstance().getCookie(u); if(c!=null)r.addRequestHeader("Cookie",c); r.setMimeType(mt); r.setTitle(URLUtil.guessFileName(u,cd,mt)); r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(u,cd,mt)); ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(r); Toast.makeText(this,"Downloading to Downloads",Toast.LENGTH_SHORT).show(); }catch(Exception e){Toast.makeText(this,"Unable to download this file",Toast.LENGTH_LONG).show();} });
    // The offline screen is built once and stays hidden; its retry button reloads HOME whatever
    // page failed.
    offline=new LinearLayout(this); offline.setOrientation(LinearLayout.VERTICAL); offline.setGravity(Gravity.CENTER); offline.setPadding(28,28,28,28); offline.setBackgroundColor(Color.rgb(16,18,25)); TextView title=new TextView(this); title.setText("PRILEBEX"); title.setTextColor(Color.rgb(213,244,136)); title.setTextSize(30); TextView msg=new TextView(this); msg.setText("Can't reach your server. Check your connection and try again."); msg.setTextColor(Color.WHITE); msg.setGravity(Gravity.CENTER); msg.setPadding(0,20,0,20); Button retry=new Button(this); retry.setText("Try again"); retry.setOnClickListener(v->{offline.setVisibility(View.GONE);web.setVisibility(View.VISIBLE);web.loadUrl(HOME);}); offline.addView(title);offline.addView(msg);offline.addView(retry); root.addView(offline,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); offline.setVisibility(View.GONE);
    // Starts the one-second callWatch loop, which reposts itself until disposed is set.
    web.loadUrl(HOME); handler.post(callWatch);
  }
  /**
   * Only http and https links leave the app; ShortcutLinks.open is tried first and the system
   * viewer is used when it returns false.
   */
  void external(Uri u){ String s=u.getScheme(); if(!"https".equals(s)&&!"http".equals(s)){Toast.makeText(this,"This link needs the desktop app",Toast.LENGTH_SHORT).show();return;} try{ if(!ShortcutLinks.open(this,u))startActivity(new Intent(Intent.ACTION_VIEW,u)); }catch(ActivityNotFoundException e){Toast.makeText(this,"No browser is available",Toast.LENGTH_SHORT).show();} }
  /**
   * Also stops the call service, since a failed main-frame load leaves no page to hold the call.
   */
  void showOffline(){if(!disposed&&web!=null){failedNavigation=true; web.setVisibility(View.GONE); offline.setVisibility(View.VISIBLE); stopCallService();}}
  boolean resumed = false;
  void cancelPermission(){if(pendingPermission!=null){pendingPermission.deny();pendingPermission=null;}}
  /**
   * Denies at once unless the activity is resumed and both the requesting origin and the current
   * page are trusted. Audio capture maps to RECORD_AUDIO and video capture to CAMERA; when none is
   * missing the grant happens now, else the system dialog answers with code 102.
   */
  void requestMedia(PermissionRequest r){ if(disposed||web==null||!resumed||!trusted(r.getOrigin().toString())||!trusted(web.getUrl())){r.deny();return;} cancelPermission(); pendingPermission=r; ArrayList<String> missing=new ArrayList<>(); for(String x:r.getResources()){String a=null;if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(x))a=Manifest.permission.RECORD_AUDIO;else if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(x))a=Manifest.permission.CAMERA; if(a!=null&&checkSelfPermission(a)!=PackageManager.PERMISSION_GRANTED)missing.add(a);} if(missing.isEmpty())grantMedia();else requestPermissions(missing.toArray(new String[0]),102);}
  /**
   * Rechecks every condition, since time passed during the system dialog, and grants only
   * resources whose OS permission is held. For example, audio plus video with only the microphone
   * allowed grants just audio; other resource types are never granted, and an empty list denies.
   */
  void grantMedia(){PermissionRequest r=pendingPermission;pendingPermission=null; if(r==null)return; if(disposed||web==null||!trusted(web.getUrl())||!resumed){r.deny();return;} ArrayList<String> g=new ArrayList<>(); for(String x:r.getResources())if((PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(x)&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)||(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(x)&&checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED))g.add(x); if(g.isEmpty())r.deny();else r.grant(g.toArray(new String[0]));}
  @Override public void onRequestPermissionsResult(int rc,String[] p,int[] g){
    // grantMedia runs whatever the user chose, because it rechecks each permission itself. The
    // result arrives before onResume, so it is posted to run once the activity is resumed again.
    super.onRequestPermissionsResult(rc,p,g); if(rc==102)handler.post(this::grantMedia);
    // A result for code 105 sends a refresh event to the page, granted or not.
    if(rc==105)try{pushEvent(new JSONObject().put("type","refresh"));}catch(Exception e){}
  }

  @Override protected void onActivityResult(int rc,int res,Intent data){
    // For screen capture, the pending id is taken and cleared first. With OK, data and a live call
    // the share service starts with that id; any other outcome, including a call that ended
    // meanwhile, reports an error event. File picks keep only content URIs from either ClipData or
    // the single data URI, and an empty pick answers null.
    super.onActivityResult(rc,res,data); if(rc==104){ String s=screenRequest;screenRequest=null; if(s==null)return; if(res==RESULT_OK&&data!=null&&callActive){ try{startForegroundService(new Intent(this,ScreenShareService.class).putExtra("session",s).putExtra("permission",data).putExtra("audio",screenAudioRequested));}catch(Exception e){try{screenEvent(new JSONObject().put("id",s).put("type","error").put("message","Android could not start screen capture."));}catch(Exception ignored){}} }else try{screenEvent(new JSONObject().put("id",s).put("type","error").put("message","Screen sharing permission was not granted."));}catch(Exception e){} return; } if(rc!=101||fileCallback==null)return; ArrayList<Uri> out=new ArrayList<>(); if(res==RESULT_OK&&data!=null){if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount();i++){Uri u=data.getClipData().getItemAt(i).getUri();if("content".equals(u.getScheme()))out.add(u);}else if(data.getData()!=null&&"content".equals(data.getData().getScheme()))out.add(data.getData());} fileCallback.onReceiveValue(out.isEmpty()?null:out.toArray(new Uri[0])); fileCallback=null; }
  /**
   * Events reach the page only while it is on a trusted URL; the optional call makes a missing
   * receiver a no-op.
   */
  void screenEvent(JSONObject e){runOnUiThread(()->{if(disposed||web==null||!trusted(web.getUrl()))return;web.evaluateJavascript("window.PrilebexPhoneShare?.receive("+e.toString()+")",null);});}
  void stopScreenShare(){screenRequest=null; stopService(new Intent(this,ScreenShareService.class));}
  /**
   * callActive and serviceStarted are rewritten by callWatch on each poll and reset by
   * stopCallService.
   */
  final Handler handler=new Handler(Looper.getMainLooper()); boolean callActive=false, serviceStarted=false;
  // Polls the page's call state every second to keep the call service, screen-on flag and telecom state in step.
  final Runnable callWatch=new Runnable(){public void run(){ if(!disposed&&web!=null&&trusted(web.getUrl())) web.evaluateJavascript("(()=>({active:typeof room!=='undefined'&&!!room&&typeof localStream!=='undefined'&&!!localStream&&localStream.active,cinema:window.PrilebexCinemaAwake===true,client:typeof callClientId!=='undefined'?callClientId:'',room:typeof room!=='undefined'?room:null,direct:typeof directCall!=='undefined'&&directCall&&state?.me?{...directCall,incoming:directCall.to===state.me.id,user:state.me.id,channel:directCall.room,title:state.users.find(u=>u.id===(directCall.from===state.me.id?directCall.to:directCall.from))?.displayName||state.users.find(u=>u.id===(directCall.from===state.me.id?directCall.to:directCall.from))?.name||'PRILEBEX',silent:!(pref('sounds-enabled','1')==='1'&&pref('sounds-calls','1')==='1'&&Number(pref('sounds-volume','25'))>0&&!deafened),dnd:pref('dnd','0')==='1'||state.me.status==='dnd'}:null}))()",v->{ if(disposed||web==null)return; try{JSONObject state=new JSONObject(v);TelecomCalls.sync(MainActivity.this,state);if(resumed&&state.optBoolean("cinema"))getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); callActive=state.optBoolean("active", false); if(callActive&&!serviceStarted&&resumed&&SystemClock.elapsedRealtime()>=voiceRetryAfter&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED){ try{ startForegroundService(new Intent(MainActivity.this,CallService.class)); serviceStarted=true; voiceRetryAfter=SystemClock.elapsedRealtime()+15000L; if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED&&!getPreferences(MODE_PRIVATE).getBoolean("notificationAsked",false)){getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked",true).apply();requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},103);} }catch(Exception e){voiceServiceFailed(e);Toast.makeText(MainActivity.this,"Keep PRILEBEX open to stay in voice",Toast.LENGTH_LONG).show();} } if(!callActive){ if(serviceStarted)stopCallService(); else if(ScreenShareService.active!=null)stopScreenShare(); } }catch(Exception ignored){} }); if(!disposed)handler.postDelayed(this,1000);}};
  /**
   * CallService is kept running when TelecomCalls.ownedElsewhere says so, but both flags are
   * always reset and screen sharing always stops.
   */
  void stopCallService(){stopScreenShare();if(!TelecomCalls.ownedElsewhere(this))stopService(new Intent(this,CallService.class));serviceStarted=false;callActive=false;}
  /**
   * Sets a 15-second backoff: a failure at elapsedRealtime 100000 blocks new start attempts until
   * 115000.
   */
  void voiceServiceFailed(Exception e){serviceStarted=false;voiceRetryAfter=SystemClock.elapsedRealtime()+15000L;CrashDiagnostics.record(this,"Voice service: "+e);}
  /**
   * Asks the page to leave its call when leaveCall exists, then stops the native side without
   * waiting for the page.
   */
  void leaveVoice(){if(!disposed&&web!=null)web.evaluateJavascript("if(typeof leaveCall==='function')leaveCall();",null);stopCallService();}
  /**
   * Does nothing when no fullscreen view is shown, so onHideCustomView and the back button can
   * both call it.
   */
  void exitFullscreen(){if(fullscreen==null)return;root.removeView(fullscreen);fullscreen=null;if(web!=null)web.setVisibility(View.VISIBLE);if(fullscreenCallback!=null){fullscreenCallback.onCustomViewHidden();fullscreenCallback=null;}if(Build.VERSION.SDK_INT>=30)getWindow().getInsetsController().show(WindowInsets.Type.systemBars());else root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);}
  // Only the app's own HTTPS origin on the default port, without user info, is trusted.
  static boolean trusted(String s){try{Uri u=Uri.parse(s);return "https".equals(u.getScheme())&&"server.example".equals(u.getHost())&&(u.getPort()==-1||u.getPort()==443)&&u.getUserInfo()==null;}catch(Exception e){return false;}}
  void pushEvent(JSONObject event){runOnUiThread(()->{if(disposed||web==null||!trusted(web.getUrl()))return;web.evaluateJavascript("window.PrilebexAndroidPush?.receive("+event.toString()+")",null);});}
  /**
   * Handles only intents carrying pushChannel that PushService.validTarget accepts. The target is
   * stored, its notification tagged with the push id is cancelled, and pushChannel is removed so
   * the same intent is not handled twice.
   */
  void readPushIntent(Intent item){if(item==null||!item.hasExtra("pushChannel"))return;if(PushService.validTarget(this,item)){try{pushTarget=new JSONObject().put("type","open").put("user",item.getStringExtra("pushUser")).put("channel",item.getStringExtra("pushChannel")).put("id",item.getStringExtra("pushId")).put("kind",item.getStringExtra("pushType")).put("action",item.getStringExtra("pushAction"));getSystemService(NotificationManager.class).cancel("push:"+item.getStringExtra("pushId"),0);}catch(Exception e){}item.removeExtra("pushChannel");}}
  /**
   * The target stays set until the page sends "opened", so it is sent again on each resume and
   * each push sync until then.
   */
  void deliverPushTarget(){if(pushTarget!=null&&resumed)pushEvent(pushTarget);}
  /**
   * setIntent keeps getIntent in step with the newest notification tap.
   */
  @Override protected void onNewIntent(Intent item){super.onNewIntent(item);setIntent(item);readPushIntent(item);deliverPushTarget();}
  /**
   * Back first leaves fullscreen, then lets the page close an open dialog; only when none is open
   * does it go back in history, or move the task to the back instead of finishing.
   */
  public void onBackPressed(){ if(fullscreen!=null){exitFullscreen();return;} if(disposed||web==null)return; web.evaluateJavascript("(()=>{const d=document.querySelector('dialog[open]');if(d){d.close();return true;}return false;})()",v->{if(disposed||web==null)return;if("true".equals(v))return;if(web.canGoBack())web.goBack();else moveTaskToBack(true);}); }
  /**
   * resumed must be true before deliverPushTarget, which sends nothing while paused.
   */
  protected void onResume(){super.onResume();current=new WeakReference<>(this);resumed=true;NativeCallStream.resume();PushService.lifecycle(this,"app-resumed");callSetup.refresh();appUpdates.onResume();if(web!=null)web.onResume();deliverPushTarget();}
  /**
   * Clearing resumed stops callWatch from starting CallService and makes later media grants deny;
   * cookies are flushed so the session survives the process being killed.
   */
  protected void onPause(){resumed=false;PushService.lifecycle(this,"app-paused");PushService.showPendingCall(this);getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);CookieManager.getInstance().flush();super.onPause();}
  /**
   * disposed is set first so late JavaScript callbacks and posted events return early; a waiting
   * file chooser is answered with null before the WebView is destroyed.
   */
  protected void onDestroy(){ disposed=true; appUpdates.close(); callSetup.close(); handler.removeCallbacks(callWatch); cancelPermission(); if(fileCallback!=null)fileCallback.onReceiveValue(null); stopCallService(); if(web!=null){root.removeView(web); web.destroy(); web=null;} if(current.get()==this)current.clear(); super.onDestroy(); }
}
