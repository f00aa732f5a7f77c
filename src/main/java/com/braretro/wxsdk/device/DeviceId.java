/*
 * Reads and caches up to two telephony device identifiers in one lazily created shared instance.
 * The first getInstance call stores the plain getDeviceId() value. It then tries the one-int
 * reflective methods "getDeviceIdGemini" and, if that throws, "getDeviceId" for slots 0 and 1.
 * invokeDeviceIdMethod turns any reflection failure into DeviceIdException, which lets the caller
 * fall through to the next method name. The values are read once, so later calls return the cached
 * results whatever Context they pass.
 */
package com.braretro.wxsdk.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public final class DeviceId
{

    /**
     * Starts as the plain getDeviceId() value and is overwritten by a slot-0 reflective result
     * whenever that call completes, even when the result is null.
     */
    private String imei;

    /**
     * Stays null unless a slot-1 reflective call completes.
     */
    private String imei2;

    public String getImei()
    {

        return imei;
    }

    public String getImei2()
    {

        return imei2;
    }

    private DeviceId()
    {}

    private static DeviceId instance;

    /**
     * The context is used only on the first call, to reach TelephonyManager; later calls ignore
     * it.
     */
    public static DeviceId getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DeviceId();
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            instance.imei = telephonyManager.getDeviceId();
            instance.imei2 = null;

            try
            {
                // Trace: if getDeviceIdGemini(0) returns a value but getDeviceIdGemini(1) throws,
                // the catch reruns both slots with getDeviceId, so the slot-0 value can be
                // replaced.
                instance.imei = invokeDeviceIdMethod(context,
                        "getDeviceIdGemini", 0);
                instance.imei2 = invokeDeviceIdMethod(context,
                        "getDeviceIdGemini", 1);
            } catch (DeviceIdException e)
            {
                // If the fallback throws too, the empty catch keeps whatever earlier assignments
                // completed, at least the plain id from above.
                try
                {
                    instance.imei = invokeDeviceIdMethod(context,
                            "getDeviceId", 0);
                    instance.imei2 = invokeDeviceIdMethod(context,
                            "getDeviceId", 1);
                } catch (DeviceIdException e1)
                {

                }
            }
        }
        return instance;
    }

    /**
     * Checked exception whose message is only the method name that failed.
     */
    private static class DeviceIdException extends Exception
    {

        private static final long serialVersionUID = -996812356902545308L;

        public DeviceIdException(String detailMessage)
        {
            super(detailMessage);
        }
    }

    /**
     * Looks up a public method taking one int on the manager's runtime class and calls it with
     * slotId. Returns toString() of the result, or null when the result is null; any lookup or
     * invocation exception becomes DeviceIdException.
     */
    private static String invokeDeviceIdMethod(Context context,
            String methodName, int slotId) throws DeviceIdException
    {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        Class<?> telephonyClass;
        try
        {
            // Resolving the class by its own runtime name lets getMethod see public methods of a
            // device-specific subclass, not just the declared TelephonyManager API.
            telephonyClass = Class.forName(telephonyManager.getClass()
                    .getName());

            Method getSimID = telephonyClass.getMethod(methodName, int.class);
            Object ob_phone = getSimID.invoke(telephonyManager, slotId);

            if (ob_phone != null)
            {

                return ob_phone.toString();
            }

        } catch (Exception e)
        {
            throw new DeviceIdException(methodName);
        }
        return null;
    }

	/**
	 * Same reflective call; true only when the result parses to SIM_STATE_READY. A non-numeric
	 * result throws NumberFormatException, which is rethrown as DeviceIdException.
	 */
	private static boolean isSimReady(Context context,String methodName, int simId)
            throws DeviceIdException
    {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        
        Class<?> telephonyClass;
        
        try
        {
            telephonyClass = Class.forName(telephonyManager.getClass()
                    .getName());
            Method getSimStateGemini = telephonyClass.getMethod(methodName, int.class);

            Object ob_phone = getSimStateGemini.invoke(telephonyManager, simId);
            return ob_phone != null
                    && Integer.parseInt(ob_phone.toString()) == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e)
        {
            throw new DeviceIdException(methodName);
        }
    }
   
}
