/*
 * Reports game controllers to native code as they connect and disconnect; here a controller is an
 * input device with a joystick source class. Listening is on only while both setActive and
 * setTrackingEnable have set their flag. Each call re-evaluates that on the UI thread, and turning
 * listening on also diffs the current device list against m_ConnectedDeviceIds. Every change to
 * that list happens under m_DeviceLock, so a device is reported added at most once while it stays
 * listed.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.support.annotation.Keep;
import android.view.InputDevice;

import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;
import java.util.List;

@KeepName
class FeralGameControllerDetector implements InputManager.InputDeviceListener
{
	private Activity m_Activity;
	private InputManager m_InputManager;

	/**
	 * Static, so one lock is shared by every detector instance.
	 */
	private static final Object m_DeviceLock = new Object();
	private List<Integer> m_ConnectedDeviceIds;

	private boolean m_bActive;
	private boolean m_bTrackingAllowed;

	FeralGameControllerDetector(Activity _activity)
	{
		m_Activity = _activity;
		m_InputManager = (InputManager)_activity.getSystemService(Context.INPUT_SERVICE);
		m_ConnectedDeviceIds = new ArrayList<>();
		m_bActive = false;
		m_bTrackingAllowed = false;
	}

	private void updateListenerRegistration()
	{
		// A null handler makes InputManager deliver callbacks on the calling thread's looper,
		// which here is the UI thread.
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public final void run()
			{
				if (m_bTrackingAllowed && m_bActive)
				{
					m_InputManager.registerInputDeviceListener(FeralGameControllerDetector.this, null);
					syncInputDevices();
				}
				else
				{
					m_InputManager.unregisterInputDeviceListener(FeralGameControllerDetector.this);
				}
			}
		});
	}

	private void syncInputDevices()
	{
		synchronized (m_DeviceLock)
		{
			final int[] deviceIds = m_InputManager.getInputDeviceIds();
			// Example: old [3, 5], now [5, 7]. 5 is kept and marked -1, 7 goes through
			// onInputDeviceAdded, and 3, still in the copy, is reported removed.
			final List<Integer> oldDeviceIds = new ArrayList<>(m_ConnectedDeviceIds);
			m_ConnectedDeviceIds.clear();

			for (int deviceId : deviceIds)
			{
				int oldIndex = oldDeviceIds.indexOf(deviceId);
				if (oldIndex < 0)
					onInputDeviceAdded(deviceId);
				else
				{
					// -1 marks an id as still present, so the removal loop below skips it.
					oldDeviceIds.set(oldIndex, -1);
					m_ConnectedDeviceIds.add(deviceId);
				}
			}

			for (int deviceId : oldDeviceIds)
			{
				if (deviceId >= 0)
					nativeInputDeviceRemoved(deviceId);
			}
		}
	}

	private static native void nativeInputDeviceAdded(final int _id, final String _name, final int _vendorId, final int _productId);
	private static native void nativeInputDeviceRemoved(final int _id);

	public final void setActive(boolean _active)
	{
		m_bActive = _active;

		updateListenerRegistration();
	}

	@Override
	public void onInputDeviceAdded(int deviceId)
	{
		synchronized (m_DeviceLock)
		{
			// Only joystick-class devices enter the list; other devices are skipped here and
			// checked again on the next sync.
			if (!m_ConnectedDeviceIds.contains(deviceId))
			{
				InputDevice inputDevice = m_InputManager.getInputDevice(deviceId);
				if ((inputDevice != null) && ((inputDevice.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0))
				{
					String msg = "[CONTROLLER] Input device added: " + Integer.toString(deviceId) + " (" + inputDevice.getName() + ", sources: " + Integer.toHexString(inputDevice.getSources()) + " vendor: " + Integer.toString(inputDevice.getVendorId()) + " product: " + Integer.toString(inputDevice.getProductId()) + ")";

					m_ConnectedDeviceIds.add(deviceId);
					nativeInputDeviceAdded(deviceId, inputDevice.getName(), inputDevice.getVendorId(), inputDevice.getProductId());
				}
			}
		}
	}

	@Override
	public void onInputDeviceChanged(int deviceId)
	{
		String msg = "[CONTROLLER] Input device changed: " + Integer.toString(deviceId);
	}

	@Override
	public void onInputDeviceRemoved(int deviceId)
	{
		synchronized (m_DeviceLock)
		{
			// indexOf boxes the id, and remove receives the int index, so the entry is removed by
			// position rather than by value.
			int index = m_ConnectedDeviceIds.indexOf(deviceId);
			if (index >= 0)
			{
				String msg = "[CONTROLLER] Input device removed: " + Integer.toString(deviceId);

				nativeInputDeviceRemoved(deviceId);
				m_ConnectedDeviceIds.remove(index);
			}
		}
	}

	@Keep
	public void setTrackingEnable(boolean _enable)
	{
		m_bTrackingAllowed = _enable;

		updateListenerRegistration();
	}
}
