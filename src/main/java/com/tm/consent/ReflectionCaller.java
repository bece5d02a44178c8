package com.tm.consent;

import com.tm.monitoring.Monitor;

import java.lang.reflect.Method;
import java.util.HashSet;

public class ReflectionCaller {
    private final String TAG = "NP.Reflection";

    private Object target;
    private Class targetClass;

    /**
     * Keyed by name only, so one failed lookup blocks later lookups of that name with any
     * parameter list.
     */
    private final HashSet<String> missingMethods = new HashSet<>();


    public ReflectionCaller(Object target, Class targetClass) {
        this.target= target;
        this.targetClass=targetClass;
    }

    /**
     * retrieve target object, as passed in the constructor!
     */
    public Object getTarget() {
        return target;
    }

    /**
     * retrieve method from class, cache missing methods in order to avoid
     * attempts to retrieve a missing method again and again!
     * @param methodName name of the method
     * @param params parameters for the method
     * @return method/ NULL
     */
    public Method findMethod(String methodName, Class[] params) {
        Method method=null;
        if (!missingMethods.contains(methodName)) {
            try {
                // Finds only methods declared on targetClass itself, including non-public ones,
                // but not inherited ones.
                method = targetClass.getDeclaredMethod(methodName, params);
                Logger.logInfo(TAG,"method >>"+methodName+"<< available");
            } catch (NoSuchMethodException e) {
                missingMethods.add(methodName);
                Logger.logInfo(TAG, "getMethod() failed with method name: "+methodName);
                Logger.logInfo(TAG, e.toString());
            }
        } else {
            Logger.logInfo(TAG, "HashSet for NoSuchMethodException contains method name: "+methodName);
        }
        return method;
    }

    /**
     * invoke method on the given object safely.
     * @param methodName name of method
     * @return return object of the retrieved method or a new Object
     */
    public Object invoke(String methodName, Object parameter) {
        // Calls a no-argument method. The parameter is the receiver passed to Method.invoke, not
        // an argument, and the constructor's target is not used here.
        return invokeSafely(methodName,new Class[]{}, parameter);
    }

    /**
     * invoke method on object safely..
     */

    private Object invokeSafely(String methodName, Class params[], Object parameter) {
        try {
            Method method=findMethod(methodName, params);
            if (method!=null) {
                method.setAccessible(true);
                return method.invoke(parameter);
            }
        } catch(Exception e) {
            Monitor.logError(e);
        }
        // Missing and failing methods both yield a new Object. A void method yields null.
        return new Object();
    }

}
