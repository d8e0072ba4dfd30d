package com.meldavo.detailview;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DetailViewFloatingGroupListViewReflectionUtils {

    private static final String TAG =
            DetailViewFloatingGroupListViewReflectionUtils.class.getName();

    /**
     * Get the value of an object's private field
     *
     * @param classObject the Class object of the class
     * @param fieldName the name of the field
     * @param forObjectInstance the instance of the class
     * @return the value of the field
     */
    public static Object getFieldValue(Class<?> classObject,
                                String fieldName,
                                Object forObjectInstance) {
        try {
            // getDeclaredField finds only fields declared directly on classObject, not inherited
            // ones, so pass the declaring class rather than a subclass. For a static field
            // forObjectInstance may be null.
            Field field = classObject.getDeclaredField(fieldName);
            // Needed to read private or otherwise inaccessible fields; without it get throws
            // IllegalAccessException.
            field.setAccessible(true);
            return field.get(forObjectInstance);
        } catch (Exception e) {
            // unable to get value via reflection, just log it
            Log.w(TAG, Log.getStackTraceString(e));
            // Callers cannot tell a failed lookup from a field whose value really is null.
            return null;
        }
    }

    /**
     * Set the value of an object's private field
     *
     * @param classObject the Class object of the class
     * @param fieldName the name of the field
     * @param forObjectInstance the instance of the class
     * @param value the value to set
     */
    public static void setFieldValue(Class<?> classObject, String fieldName,
                              Object forObjectInstance, Object value) {
        try {
            Field field = classObject.getDeclaredField(fieldName);
            field.setAccessible(true);
            // A type mismatch or a final field fails here and is only logged, so the field
            // silently keeps its old value.
            field.set(forObjectInstance, value);
        } catch (Exception e) {
            // unable to set value via reflection, just log it
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Invoke an object's private method
     *
     * @param classObject the Class object of the class
     * @param methodName the name of the method
     * @param parameterTypes the parameter types of the method
     * @param forObjectInstance the instance of the class
     * @param args parameter values to be passed to the method
     * @return the value returned from invocation of method
     */
    public static Object invokeMethod(Class<?> classObject, String methodName,
                               Class<?>[] parameterTypes, Object forObjectInstance, Object... args) {
        try {
            // parameterTypes must match the declared signature exactly; no widening or boxing is
            // applied during lookup.
            Method method = classObject.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(forObjectInstance, args);
        } catch (Exception e) {
            // This also catches InvocationTargetException, so an exception thrown inside the
            // invoked method is logged and swallowed rather than propagated.
            Log.w(TAG, Log.getStackTraceString(e));
            // A void method also yields null, so null does not indicate failure here.
            return null;
        }
    }
}
