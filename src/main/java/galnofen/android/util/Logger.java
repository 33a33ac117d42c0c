/*
 * Wraps android.util.Log so every message carries a GALNOFEN tag and, in many overloads, the
 * caller's simple class name and thread id. A single static level, Debug at start, filters output
 * for every Logger: a method writes only when that level is not declared before the method's own
 * level in Constants.LogLevel, and otherwise returns 0. Errors while formatting or writing are
 * caught and logged at debug instead of reaching the caller. LogLevelChangeHandler resets the
 * shared level from the envars whenever they load or update.
 */
package galnofen.android.util;

import android.util.Log;

import java.util.HashMap;

import galnofen.android.Constants;
import galnofen.android.Galnofen;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;

import org.json.JSONObject;

public class Logger {
  /**
   * Longest chunk v writes per Log call; longer text is split.
   */
  private static final int LOGMSGSIZE = 4000;
  private String tag;
  private String clsName;
  /**
   * Static, so a change made through any instance applies to every Logger.
   */
  private static Constants.LogLevel logLevel = Constants.LogLevel.Debug;
  
  private String getTag(){
    return this.tag;
  }

  @SuppressWarnings("unchecked")
  public Logger(Class clsName, String tag) {
    this.clsName = clsName.getSimpleName();
    // A null or empty tag gives "GALNOFEN", otherwise "GALNOFEN.<tag>".
    this.tag = (tag==null || "".equals(tag)) ? "GALNOFEN" : "GALNOFEN"+"."+tag;
  }
  
  @SuppressWarnings("unchecked")
  public Logger(Class clsName) {
    this(clsName, null);
  }
  
  private static synchronized void setLogLevel(Constants.LogLevel level){
    logLevel = level;
  }
  
  /**
   * Formats first, then passes the result to v(String) so long formatted text is split too; a bad
   * pattern or argument mismatch is caught and logged at debug.
   */
  public int v( String msg, Object... args ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Trace) >= 0) {
        msg = String.format( msg, args);
        return this.v(msg);
      }
    } catch(Exception e) {
      Log.d(tag, e.getMessage(), e);
    }
    return 0;
  }
  
  public int v(String msg) {
    int result=0;
    try{
      if(logLevel.compareTo(Constants.LogLevel.Trace) >= 0) {
        // Example: a 9000-char message logs 4000 chars, then recurses on a newline plus the other
        // 5000, which logs 4000 more and recurses on a newline plus 1001 chars. Only the unsplit
        // branch sets result, so a split message returns 0.
        if(msg.length() > LOGMSGSIZE) {
          Log.v(tag, clsName+" "+Thread.currentThread().getId()+" "+msg.substring(0,LOGMSGSIZE));
          this.v("\n"+msg.substring(LOGMSGSIZE));
        } else {
          result = Log.v(tag, clsName+" "+Thread.currentThread().getId()+" "+msg);
        }
      }
    } catch(Exception e) {
      Log.d(tag, e.getMessage(), e);
    }
    return result;
  }
  
  public int d( String msg ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Debug) >= 0){
        return Log.d(tag, clsName+" "+Thread.currentThread().getId()+" "+msg);
      }
    } catch(Exception e) {
      Log.d(tag, e.getMessage(), e);
    }
    return 0;
  }
  
  public int d( String msg, Object... args ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Debug) >= 0) {
        // The class-and-thread prefix is part of the format pattern and is formatted together with
        // msg.
        msg = String.format( clsName+" "+Thread.currentThread().getId()+" "+msg, args);
        return Log.d( tag, msg);
      }
    } catch(Exception e) {
      Log.d(tag, e.getMessage(), e);
    }
    return 0;
  }
  
  public int d( Throwable e ) {
    int result=0;
    try{
      if(logLevel.compareTo(Constants.LogLevel.Debug) >= 0) {
        // Only the prefix goes into the message text; Log.d appends the throwable's stack trace.
        String logmsg = String.format(clsName+" "+Thread.currentThread().getId()+" " );
        result = Log.d(tag, logmsg, e );
      }
    } catch(Exception e1) {
      Log.d(tag, e1.getMessage(), e1);
    }
    return result;
  }
  
  public int d( String msg, Throwable e ) {
    int result=0;
    try{
      if(logLevel.compareTo(Constants.LogLevel.Debug) >= 0) {
        String logmsg = String.format( clsName+" "+Thread.currentThread().getId()+" "+" %s \n", msg );
        result = Log.d(tag, logmsg, e );
      }
    } catch(Exception e1) {
      Log.d(tag, e1.getMessage(), e1);
    }
    return result;
  }

  public int i( String msg ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Info) >= 0) {
        return Log.i(tag, clsName+" "+Thread.currentThread().getId()+" "+msg);
      }
    } catch(Exception e) {
      Log.d(tag, e.getMessage(), e);
    }
    return 0;
  }
  
  public int i( String msg, Object... args ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Info) >= 0) {
        // The args overloads of i, w and e leave out the thread id and add a trailing newline.
        msg = String.format( clsName+" "+msg+"\n", args);
        return Log.i( tag, msg );
      }
    } catch(Exception e) {
      Log.d(tag, e.getMessage(), e);
    }
    return 0;
  }
  
  public int w( String msg ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Warning) >= 0) {
        return Log.w(tag, clsName+" "+Thread.currentThread().getId()+" "+msg);
      }
    } catch(Exception e) {
      Log.d(tag, e.getMessage(), e);
    }
    return 0;
  }
  
  public int w( String msg, Object... args ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Warning) >= 0) {
        msg = String.format( clsName+" "+msg+"\n", args);
        return Log.w( tag, msg );
      }
    } catch(Exception e) {
      Log.d(tag, e.getMessage(), e);
    }
    return 0;
  }
  
  public int w( Throwable e ) {
    int result=0;
    try{
      if(logLevel.compareTo(Constants.LogLevel.Warning) >= 0) {
        String msg = String.format( clsName+"\n"  );
        result = Log.w( tag, msg, e );
      }
    } catch(Exception e1) {
      Log.d(tag, e1.getMessage(), e1);
    }
    return result;
  }
  
  public int e( String msg ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Error) >= 0) {
        return Log.e(tag, clsName+" "+Thread.currentThread().getId()+" "+msg);
      }
    } catch(Exception e) {
      Log.d(tag, e.getMessage(), e);
    }
    return 0;
  }
  
  public int e( String msg, Object... args ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Error) >= 0) {
        msg = String.format( clsName+" "+msg+"\n", args);
        return Log.e( tag, msg );
      }
    } catch(Exception e) {
      Log.d(tag, e.getMessage(), e);
    }
    return 0;
  }
  
  public int e( Throwable e ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Error) >= 0) {
        String msg = clsName+" ";
        int result = Log.e( tag, msg, e );
        // Besides Log.e, the stack trace is also printed to standard error.
        e.printStackTrace();
        return result;
      }
    } catch(Exception e1) {
      Log.d(tag, e1.getMessage(), e1);
    }
    return 0;
  }
  
  public int e( String msg, Throwable e ) {
    try{
      if(logLevel.compareTo(Constants.LogLevel.Error) >= 0) {
        String logmsg = String.format( "CLASS: "+clsName+" %s \n", msg );
        int result = Log.e( tag, logmsg, e );
        e.printStackTrace();
        return result;
      }
    } catch(Exception e2) {
      Log.d(tag, e2.getMessage(), e2);
    }
    return 0;
  }
  
  /**
   * Inner, not static, so it needs an enclosing Logger; because the level is static, which
   * instance encloses it makes no difference.
   */
  public class LogLevelChangeHandler implements EnvarsLifecycleCallback{
    @Override
    public void onEnvarsUpdate() {
      this.onEnvarsChange();
    }

    @Override
    public void onEnvarsLoad() {
      this.onEnvarsChange();
    }
    
    private void onEnvarsChange() {
      setDebugLogLevel(Galnofen.getInstance().getGalnofenServices().getEnvars().getEnvars());
    }
  }
  
  /**
   * Reads envars "galnofen" then "debugLogLevel". Names must match exactly, e.g. "DEBUG". An
   * unknown name leaves the level unchanged, a missing key or missing "galnofen" object sets Error,
   * and null envars changes nothing.
   */
  private void setDebugLogLevel( JSONObject envars ) {
    HashMap<String, Constants.LogLevel> logMap = new HashMap<String, Constants.LogLevel>();
    logMap.put("ERROR", Constants.LogLevel.Error);
    logMap.put("WARNING", Constants.LogLevel.Warning);
    logMap.put("INFO", Constants.LogLevel.Info);
    logMap.put("DEBUG", Constants.LogLevel.Debug);
    logMap.put("TRACE", Constants.LogLevel.Trace);
    String key = null;
    
    if(envars!=null) {
      JSONObject galnofenJson = envars.optJSONObject( "galnofen" );
      if(galnofenJson!=null) {
        key = galnofenJson.optString("debugLogLevel", null);
      }
      if(key!=null) {
        Constants.LogLevel level = logMap.get( key );
        if(level!=null) {
          Logger.setLogLevel( level );
        }
      }
      else {
        Logger.setLogLevel( Constants.LogLevel.Error );
      }
    }
  }
  
  /**
   * Each call creates a new Logger; instances share only the static level.
   */
  public static Logger getLogger(@SuppressWarnings("rawtypes") Class cls){
    return new Logger(cls);
  }
  
  public static Logger getLogger(@SuppressWarnings("rawtypes") Class cls, String tag){
    return new Logger(cls, tag);
  }
}
