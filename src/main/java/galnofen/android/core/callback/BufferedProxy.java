/*
 * Records method calls on a target class as serialized entries keyed by random call ids, then
 * replays them later on a real instance. cacheInvocation checks that the method is declared by the
 * target class, writes the arguments with Java serialization into a Base64 string, stores the
 * entry in a concurrent map and returns its id. flushToInstance walks the map, decodes each
 * entry's arguments, looks up a public method by name and by the arguments' runtime classes, and
 * invokes it on the given object. It then removes the entry and returns the ids of the entries it
 * removed.
 */
package galnofen.android.core.callback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.core.exception.InvalidArgumentException;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

public class BufferedProxy {

    private final Logger LOGGER = new Logger(this.getClass());

    // invocations with callId as key
    private ConcurrentHashMap<String, Invocation> invocationCache = new ConcurrentHashMap<String, Invocation>();
    /**
     * The class that every cached method must be declared on and that every flush target must be
     * an instance of.
     */
    private Class targetClass = null;
    
    public BufferedProxy(Class targetClass) {
        this.targetClass = targetClass;
    }

    /**
     * The check uses the method's declaring class, so a method the target class only inherits is
     * rejected with InvalidArgumentException.
     */
    public String cacheInvocation(Method method, Serializable ... serializables) throws InvalidArgumentException{
        Invocation invocation = new Invocation(targetClass, method, serializables);
        // Each call gets a fresh UUID, so two identical calls are cached as two separate entries.
        String callId = UUIDGenerator.generateSecureUUID();
        saveInvocation(callId, invocation);
        LOGGER.d("caching invocation: %s", invocation);
        return callId;
    }

    private void saveInvocation(String callId, Invocation invocation) {
        invocationCache.put(callId, invocation);
    }

    private void removeInvocation(String callId) {
        invocationCache.remove(callId);
    }

    public ArrayList<String> flushToInstance(Object object) {
        synchronized (this) {
            ArrayList<String> successCalls = new ArrayList<String>();
            synchronized (this) {
                // The ConcurrentHashMap key set can be iterated while entries are removed without
                // a ConcurrentModificationException; entries added during the loop may or may not
                // be seen.
                for (String callId :invocationCache.keySet()) {
                    try {
                        Invocation call = invocationCache.get(callId);
                        LOGGER.d("BufferedProxy invoking callId:%s invocation:%s", callId, call);
                        // invoke returns false rather than throwing when a call fails, so the
                        // entry is removed and its id is added whatever that result is.
                        invoke(object,callId,call,false);
                        // remove executed invocation from cache list
                        removeInvocation(callId);
                        successCalls.add(callId);
                    } catch (Exception e) {
                        LOGGER.e(e);
                    }
                }
            }

        return successCalls;
        }
    }

    private boolean invoke(Object target,String callid,Invocation call, boolean skipCrashReport){
        try {
            // getArgs decodes the stored string again on every call; if decoding fails it returns
            // null, and this check then rejects the entry.
            if(callid==null || target==null || !targetClass.isInstance(target)||call.getArgs()==null)
                throw new InvalidArgumentException(String.format("invalid params for execute an invocation: callId=%s, target=%s, classMatched=%s, args=%s",callid,target,targetClass.isInstance(target),call.getArgs()));

            Object[] params= call.getArgs();
            // Parameter types are the arguments' runtime classes, so the lookup needs an exact
            // match: an Integer argument will not find a method taking int or Number. A null
            // argument throws here and is caught below.
            Class[] paramTypes = new Class[params.length];
            for(int i=0;i<params.length;i++)
                paramTypes[i]=params[i].getClass();

            // getMethod searches public methods, inherited ones included, so the overload chosen
            // depends on the stored arguments rather than on the Method first passed to
            // cacheInvocation.
            Method m = targetClass.getMethod(call.method, paramTypes);
            m.invoke(target, params);
            return true;

        } catch (Exception e) {
            LOGGER.e("failed to invoke to Target");
            LOGGER.e(e);
        }
        return false;
    }

    /**
     * The entry keeps only strings (class name, method name and Base64 arguments), not the Method
     * object.
     */
    private class Invocation implements Serializable{
        String targetClassName;
        String method;
        String args;
        private Invocation(Class targetClass,Method method,Serializable...args) throws InvalidArgumentException{
            if(method.getDeclaringClass()!=targetClass)
                throw new InvalidArgumentException("method "+method.toString()+" is not a member of class "+targetClass.getSimpleName());
            targetClassName=targetClass.getCanonicalName();
            this.method=method.getName();
            // encodeObjectsToString returns null if writing fails, for example when an argument
            // holds a field that cannot be serialized; a later flush then rejects the entry.
            this.args=encodeObjectsToString(args);
        }
        public String toString(){
            return String.format("[Invocation] class:%s method:%s args:%s",targetClassName,method,args);
        }
        /**
         * All arguments go in order into one ObjectOutputStream so they can be read back in the
         * same order; with no arguments the stream holds only its header.
         */
        private String encodeObjectsToString(Serializable...objects){
            try {
                java.util.List<Object> objs=java.util.Arrays.asList(objects);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                for(Object obj:objs){
                    oos.writeObject(obj);
                }
                // Closing flushes buffered data into bos; bytes taken before this could lack the
                // last objects.
                oos.close();
                return util.Base64.encodeToString(bos.toByteArray(), false);
            } catch (IOException e) {
                LOGGER.e(e);
                return null;
            }
        }
        private Object[] decodeObjectsFromString(String objects){
            try {
                ArrayList<Object>objs=new ArrayList<Object>();
                byte[] data = util.Base64.decode(objects);
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
                // read until the end of the stream is reached
                try{while (true) {
                    Object o = ois.readObject();
                    objs.add(o);
                }}catch(java.io.EOFException e){
                    ois.close();
                }
                return objs.toArray();
            } catch (Exception e) {
                LOGGER.e(e);
                return null;
            }
        }

        public Object[] getArgs(){
            return decodeObjectsFromString(args);
        }
    }
}
