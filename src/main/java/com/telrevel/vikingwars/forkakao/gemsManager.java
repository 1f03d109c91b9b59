/*
 * Holds app-wide state in one process-wide instance: version data read from the package manager,
 * the server's version, refresh and notice flags, a lifecycle flag, and the current activity.
 * setCurrentActivity() has to be called before anything that shows a dialog or starts an activity,
 * since those use the stored activity. The update prompt and the invalid-version prompt share one
 * dialog field, so only one of them can show at a time. onGemsDestroy() dismisses that dialog and
 * resets it.
 */
package com.telrevel.vikingwars.forkakao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.telrevel.kakao.ActivityLoginKakao;
import com.telrevel.vikingwars.utils.GemsConfig;

public class gemsManager
{
	/**
	 * Shared by all log calls in this class.
	 */
	private static final String TAG = "gems";
	private static gemsManager ms_kData = null;

	private boolean m_bResumeToGems = false;
	private Activity m_kActivity = null;

	/**
	 * Defaults remain in place until _init() reads the real package data.
	 */
	private String m_strPackageName = "com.telrevel.vikingwars.forkakao";
	private int m_iServerVersion = 0;
	private int m_iVersionCode = 0;
	private String m_strVersionName = "1.0";
	private String m_strSvnRevision = "1";
	
	private AlertDialog m_kAlertDlg = null;
	
	private boolean m_bNeedRefresh = false;
	private int m_iNoticeCurrentVersion = 0;
	
	private IExternalData m_kExternalData = null;
	
	/**
	 * Created on the first call; every later call returns that same instance.
	 */
	public static gemsManager getInstance()
	{
		if(ms_kData == null)
			ms_kData = new gemsManager();

		return ms_kData;
	}
	
	/**
	 * Called from setCurrentActivity() only when no activity was stored before. If the package
	 * lookup fails, the version code stays 0 and the name stays "1.0".
	 */
	private void _init()
	{
		if(m_kActivity != null)
		{
			m_strPackageName = m_kActivity.getPackageName();

			try
			{
				PackageInfo info = m_kActivity.getPackageManager().getPackageInfo(m_strPackageName, 0);
				m_iVersionCode = info.versionCode;
				m_strVersionName = info.versionName;
			}
			catch (PackageManager.NameNotFoundException e) {/* keep the default version values */}
			
			// Replaces the default "1" with the version.rev value from GemsConfig.
			m_strSvnRevision = GemsConfig.getProperty("version.rev");
			
			Log.d(TAG, "init: " + m_strVersionName + "(" + m_iVersionCode + ") rev." + m_strSvnRevision);
		}
	}

	public String getPackageName()
	{
		return m_strPackageName;
	}
	
	public void setServerVersion(int _iVersion)
	{
		m_iServerVersion = _iVersion;
	}
	
	public int getVersionCode()
	{
		return m_iVersionCode;
	}
	
	public String getVersionName()
	{
		return m_strVersionName;
	}
	
	public String getSvnRevision()
	{
		return m_strSvnRevision;
	}
	
	public void setNeedRefresh(boolean _bNeedRefresh)
	{
		m_bNeedRefresh = _bNeedRefresh;
	}
	
	public boolean isNeedRefresh()
	{
		return m_bNeedRefresh;
	}
	
	public void setNoticeCurrentVersion(int _iNoticeVersion)
	{
		m_iNoticeCurrentVersion = _iNoticeVersion;
	}
	
	public int getNoticeCurrentVersion()
	{
		return m_iNoticeCurrentVersion;
	}
	
	/**
	 * Example: server version 12 and local code 10 gives true, 12 and 12 gives false. A 0 on
	 * either side, meaning not yet set or not read, always gives false.
	 */
	public boolean needUpdate()
	{
		if(m_iServerVersion != 0 && m_iVersionCode != 0 && m_iVersionCode < m_iServerVersion)
			return true;
		else
			return false;
	}

	/**
	 * Does nothing while the shared dialog is showing. Message and button text are looked up by
	 * resource name at runtime. The button first tries the store app's market: link and falls back
	 * to the web store page when no activity can handle that scheme.
	 */
	public void openUpdateUri()
	{
		if( m_kAlertDlg == null || m_kAlertDlg.isShowing() == false )
		{
			m_kAlertDlg = new AlertDialog.Builder(m_kActivity)
					.setMessage(m_kActivity.getResources().getIdentifier("dialog_text_update", "string", m_kActivity.getPackageName()))
					.setPositiveButton(m_kActivity.getResources().getIdentifier("button_okay", "string", m_kActivity.getPackageName()), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							try
							{
								m_kActivity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + m_strPackageName)));
							}
							catch (ActivityNotFoundException e)
							{
								m_kActivity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=" + m_strPackageName)));
							}
						}
					}).show();
		}
	}

	/**
	 * Uses the same single-dialog guard; the button opens a URL built by joining three GemsConfig
	 * strings in order.
	 */
	public void invalidVersion()
	{
		if( m_kAlertDlg == null || m_kAlertDlg.isShowing() == false )
		{
			m_kAlertDlg = new AlertDialog.Builder(m_kActivity)
			.setMessage(m_kActivity.getResources().getIdentifier("dialog_text_invalid_version", "string", m_kActivity.getPackageName()))
			.setPositiveButton(m_kActivity.getResources().getIdentifier("button_okay", "string", m_kActivity.getPackageName()), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					String strUpdateUrl = GemsConfig.getString("url.base.notice") + GemsConfig.getString("url.update") + GemsConfig.getString("target");
					m_kActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUpdateUrl)));
				}
			}).show();
		}
	}
	
	public boolean resumeToGems()
	{
		return m_bResumeToGems;
	}

	public void onGemsStop()
	{
		// After a stop, resumeToGems() reports true until gems starts again or onGemsDestroy().
		m_bResumeToGems = true;
	}

	public void onGemsStart()
	{
		m_bResumeToGems = false;
	}

	/**
	 * Dialog reset happens here as well as clearing the resume flag.
	 */
	public void onGemsDestroy()
	{
		m_bResumeToGems = false;
		// A dialog still showing closes with gems, and the next call builds a fresh dialog.
		if( m_kAlertDlg != null && m_kAlertDlg.isShowing() )
			m_kAlertDlg.dismiss();
		m_kAlertDlg = null;
	}

	/**
	 * The first non-null activity also triggers _init(); later calls only swap the reference, so
	 * version data is read once.
	 */
	public void setCurrentActivity(Activity _activity)
	{
		if(m_kActivity == null)
		{
			m_kActivity = _activity;
			_init();
		}
		else
			m_kActivity = _activity;
	}
	
	public Activity getCurrentActivity()
	{
		return m_kActivity;
	}
	
	/**
	 * Builds the intent from the application context; does nothing when no activity is stored.
	 */
	public void moveToLoginActivity()
	{
		if (null != m_kActivity) {
			m_kActivity.startActivity(new Intent(m_kActivity.getApplicationContext(), ActivityLoginKakao.class));
		}
	}
	
	public IExternalData getExternalData()
	{
		return m_kExternalData;
	}
	
	public void setExternalData(IExternalData _kExternalData)
	{
		m_kExternalData = _kExternalData;
	}
}
