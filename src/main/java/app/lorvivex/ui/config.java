/*
 * Shows the settings menu as a fixed eight-row list; rows 1–5 open wizard screens with a "Save"
 * extra, while rows 6–8 edit text size, connection mode or stored news in place through dialogs.
 * On creation the staged profile keys are removed from preferences, and onResume sets bChange if
 * any opened wizard has written them back. When bChange is set, leaving the screen asks the user
 * either to drop the staged keys or to apply them to the local category tables and send an
 * update-profile command to the backend. A local broadcast that reports a failed update sets
 * bResend and reopens that prompt with a resend label.
 */
package app.lorvivex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lorvivex.R;
import app.lorvivex.dialog.ConnModeDialog;
import app.lorvivex.dialog.LetterSizeDialog;
import app.lorvivex.model.ConfigData;
import app.lorvivex.tables.RepoDB;
import app.lorvivex.tools.ComService;
import app.lorvivex.tools.CreateJson;
import app.lorvivex.tools.DataGlobal;
import app.lorvivex.tools.OnSingleClickListener;
import app.lorvivex.tools.ProcessMessage;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class config extends AppCompatActivity {

	// Inicio del broadcast

	public static final String BROADCAST_ACTIVITY_CLOSE="app.lorvivex.ui.ACTIVITY_CLOSE_BROADCAST";

	/**
	 * Reacts only to the close action carrying failUpdate=true; it sets bResend before calling
	 * processBack so the prompt shows "¡Reenviar!" instead of "¡Enviar!".
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(BROADCAST_ACTIVITY_CLOSE))
			{
				if( intent.getBooleanExtra("failUpdate", false) )
				{
					bResend = true;
					processBack();
				}
			}
		}
	};

	/**
	 * Opened with MODE_PRIVATE.
	 */
	public static final String MYPREFS = "mySharedPreferences";

	private Typeface mRobotoBold;
	private Typeface mRobotoMedium;

	/**
	 * The list rows come from configDataList, and the click handler switches on each row's own id
	 * rather than on its position.
	 */
	private ListView listView = null;
	private List<ConfigData> configDataList = null;
	private ConfigAdapter adapter;

	private RepoDB mRepoDB = null;

	private ProgressBar progressBar;

	/**
	 * editor is reassigned from settings before each write, so each edit starts from a fresh
	 * editor.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	/**
	 * bModify records that a wizard was opened, bChange that staged profile keys exist after
	 * returning, and bResend that the last backend update failed.
	 */
	private boolean bChange = false;
	private boolean bModify = false;
	private boolean bResend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ProcessMessage.adjustFontScale(getResources().getConfiguration(), config.this); //Aplica el escalado de texto
		setContentView(R.layout.activity_config);
		ProcessMessage.ChangeColorStatusBar(config.this);
		ProcessMessage.transparentStatusAndNavigation(config.this);

		mRobotoBold = Typeface.createFromAsset(getAssets(),"fonts/Roboto_Bold.ttf");
		mRobotoMedium = Typeface.createFromAsset(getAssets(),"fonts/Roboto_Medium.ttf");

		progressBar = (ProgressBar) findViewById(R.id.progressBarCfg);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3C22D6"), PorterDuff.Mode.SRC_IN);

		if (mRepoDB == null)
		{
			mRepoDB = new RepoDB(this);
		}

		// Preferences come from the application context in private mode under MYPREFS, the same
		// name the wizard screens are expected to write to.
		settings = getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
		editor = settings.edit();

		// Clearing the staged keys here means only values written after this screen opened can set
		// bChange in onResume.
		editor.remove("profile1");
		editor.remove("profile2");
		editor.remove("profile3");
		editor.remove("categorys");
		editor.remove("subcategouser");

		editor.apply();

		// The receiver is registered for the whole life of the activity and removed in onDestroy.
		LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(config.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_ACTIVITY_CLOSE);
		lbc.registerReceiver(broadcastReceiver, filter);

		TextView textview = (TextView) findViewById(R.id.textStatus);
		textview.setTypeface(mRobotoBold);

		OnSingleClickListener backListener = new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				processBack();
			}	// View v
		};	// OnSingleClickListener

		AppCompatImageButton btnBack = (AppCompatImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(backListener);
		Button button = (Button) findViewById(R.id.btn_back_extra);
		button.setOnClickListener(backListener);

		listView = (ListView) findViewById(R.id.listConfig);
		// Ids 1–8 drive the switch in the click handler; rows 3, 4 and 5 open wizardconfig5,
		// wizardconfig4 and wizardconfig3 in that order, so the row order differs from the class
		// numbering.
		configDataList = new ArrayList<ConfigData>();
		configDataList.add(new ConfigData(1, "Selección de temas", "Marque los temas de su interés"));
		configDataList.add(new ConfigData(2, "Orden de temas", "Organice por preferencia sus temas"));
		configDataList.add(new ConfigData(3, "Descarga por Wi-Fi", "Configure la descarga al utilizar Wi-Fi"));
		configDataList.add(new ConfigData(4, "Descarga por Datos Móviles", "Configure la descarga al utilizar Datos Móviles"));
		configDataList.add(new ConfigData(5, "Descarga por Nauta", "Configure la descarga al utilizar el correo Nauta"));
		configDataList.add(new ConfigData(6, "Tamaño de letra", "Seleccione el tamaño de letra para leer las noticias"));
		configDataList.add(new ConfigData(7, "Modo de conexión", "Modo de conexión a utilizar en la descarga"));
		configDataList.add(new ConfigData(8, "Borrar noticias", "Todas excepto las Favoritas y Por Leer"));

		// The adapter is created only once, so a second pass through this code keeps the existing
		// instance.
		if (adapter == null)
		{
			adapter = new ConfigAdapter(config.this, configDataList);
		}

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = null;
				// Every wizard receives Save=true; dialog rows leave intent null, so nothing is
				// started for them.
				Bundle extras = new Bundle();
				extras.putBoolean("Save", true);

				switch (adapter.getItem(position).getId()) {
					case 1:
						intent = new Intent(parent.getContext(), wizardconfig.class);
						bModify = true;
						break;
					case 2:
						intent = new Intent(parent.getContext(), wizardconfig2.class);
						bModify = true;
						break;
					case 3:
						intent = new Intent(parent.getContext(), wizardconfig5.class);
						bModify = true;
						break;
					case 4:
						intent = new Intent(parent.getContext(), wizardconfig4.class);
						bModify = true;
						break;
					case 5:
						intent = new Intent(parent.getContext(), wizardconfig3.class);
						bModify = true;
						break;
					case 6:
						// The stored size defaults to the ordinal of TextSize.eShort when the key
						// has never been saved.
						int nSize = settings.getInt("textsizeDet", ComService.TextSize.eShort.ordinal());

						LetterSizeDialog mLetterSizeDialog = new LetterSizeDialog(config.this, nSize, new LetterSizeDialog.OnConfirmListener()
						{
							@Override
							public void onConfirm(int nSize)
							{
								// The chosen size is written as soon as the dialog confirms; it
								// does not depend on the Send/Save prompt.
								editor = settings.edit();
								editor.putInt("textsizeDet", nSize);
								editor.apply();
							}
						});

						mLetterSizeDialog.show();

						break;
					case 7:
						// Mode 0 is the default when the key is missing; on confirm the value is
						// saved and also pushed to DataGlobal, so code that reads the global sees
						// the new mode without reading preferences.
						int nMode = settings.getInt("connMode", 0);

						ConnModeDialog mConnModeDialog = new ConnModeDialog(config.this, nMode, new ConnModeDialog.OnConfirmListener()
						{
							@Override
							public void onConfirm(int nMode)
							{
								editor = settings.edit();
								editor.putInt("connMode", nMode);
								editor.apply();

								DataGlobal.setConnMode(nMode);
							}
						});

						mConnModeDialog.show();

						break;
					case 8:

						// The isFinishing check skips showing the dialog while the activity is
						// closing.
						if( !isFinishing() )
						{
							new SweetAlertDialog(config.this, SweetAlertDialog.WARNING_TYPE)
									.setTitleText("¿Estás seguro?")
									.setContentText(getText(R.string.warning_delete_news).toString())
									.setCancelText("¡No, cancelar!")
									.setConfirmText("¡Si, borrarlas!")
									.showCancelButton(true)
									.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
									{
										@Override
										public void onClick(SweetAlertDialog sDialog)
										{
											sDialog.dismiss();
										}
									})
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
									{
										@Override
										public void onClick(SweetAlertDialog sDialog)
										{
											// Borrar todas las noticias excepto las Por leer y Favoritas

											mRepoDB.DeleteNews();
											// After the delete, the home list in DataGlobal is
											// reloaded from the table so it no longer holds the
											// removed rows.
											DataGlobal.setNewsHome(mRepoDB.ReadTableNews());

											sDialog.dismiss();
										}
									}).show();
						}

						break;
				}

				if (intent != null)
				{
					intent.putExtras(extras);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		processBack();
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(config.this).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private void processBack()
	{
		// With no staged change the screen closes at once; otherwise the user must choose between
		// dropping and sending the staged profile.
		if( !bChange )
		{
			finish();
		}
		else
		{
			String strTitle = "Enviar/Salvar";
			String strMessage = getText(R.string.warning_send_save).toString();

			new SweetAlertDialog(config.this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText(strTitle)
					.setContentText(strMessage)
					.setCancelText("¡Salir!")
					.setConfirmText( bResend == true ? "¡Reenviar!" : "¡Enviar!" )
					.showCancelButton(true)
					.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
					{
						@Override
						public void onClick(SweetAlertDialog sDialog)
						{
							// Leaving without sending removes all five staged keys, so the next
							// visit starts clean.
							editor = settings.edit();

							editor.remove("profile1");
							editor.remove("profile2");
							editor.remove("profile3");
							editor.remove("categorys");
							editor.remove("subcategouser");

							editor.apply();

							sDialog.dismiss();
							finish();
						}
					})
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
					{
						@Override
						public void onClick(SweetAlertDialog sDialog)
						{
							int[] m_SubCategoryList = null;

							// bResend is cleared before sending; a new failure broadcast sets it
							// again.
							bResend = false;

							String str = settings.getString("categorys", "");

							String[] myStr = null;

							if( str.length() > 0 )
							{
								// Eliminar las subcategorías que perteneciendo a una categoría se desactivaron

								myStr = str.split(";");

								// "categorys" is a ';' list where index 1 holds N, the new ids sit
								// at 2..N+1, index 3+N holds a count M, and M old ids follow.
								// Example "a;2;10;11;b;1;12": N=2, num=5, M=1, nCountOld=7, so
								// only index 6 (id 12) is deleted.
								int num = 3 + Integer.valueOf(myStr[1]);
								int nCountOld = Integer.valueOf(myStr[num]) + num + 1;

								for( int i = 1 + num; i < nCountOld; i++ )
								{
									int nCategoryID = Integer.valueOf(myStr[i]);

									mRepoDB.DeleteSubCategoryUser(nCategoryID);
								}
							}

							str = settings.getString("subcategouser", "");

							// When subcategories were staged, they replace the stored set as
							// given, each ';' field parsed as an integer.
							if( str.length() > 0 )
							{
								String[] myStr2 = str.split(";");

								int m_nRow = 0;
								m_SubCategoryList = new int[myStr2.length];

								for( int k = 0; k < myStr2.length; k++ )
								{
									m_SubCategoryList[m_nRow] = Integer.valueOf(myStr2[k]);
									++m_nRow;
								}

								mRepoDB.UpdateTableSubCategoryUser(m_SubCategoryList);
							}
							else
							{
								// Leer de la tabla CategoryUser las categorías del usuario y escribir en la tabla SubCategoryUser como
								// subcategorías del usuario.

								int[] nCateUserList = mRepoDB.ReadTableCategoryUser();

								// An empty table reads as null, as when every old id was deleted above.
								if( nCateUserList == null )
									nCateUserList = new int[0];

								// Merging needs the parsed category list; without staged
								// categories the current user categories are sent unchanged.
								if( myStr != null )
								{
									int m_nNew = Integer.valueOf(myStr[1]);

									// The existing user categories (some may be out of the new
									// list) and the N new ids fit in the array, which is then cut
									// to the ids placed. Example: existing {10} and new {10,11}
									// give [10,11].
									m_SubCategoryList = new int[nCateUserList.length + m_nNew];

									for( int i = 0; i < nCateUserList.length; i++ )
									{
										m_SubCategoryList[i] = nCateUserList[i];
									}

									// m_nNew is reused as the write index, starting right after
									// the copied existing ids.
									m_nNew = nCateUserList.length;

									for( int i = 0; i < Integer.valueOf(myStr[1]); i++ )
									{
										int nCategoryID = Integer.valueOf(myStr[2 + i]);
										boolean bTrobar = false;

										for( int j = 0; j < nCateUserList.length; j++ )
										{
											if( nCateUserList[j] == nCategoryID )
											{
												bTrobar = true;
												break;
											}
										}

										if( !bTrobar )
										{
											m_SubCategoryList[m_nNew] = nCategoryID;
											++m_nNew;
										}
									}

									m_SubCategoryList = Arrays.copyOf(m_SubCategoryList, m_nNew);
									mRepoDB.UpdateTableSubCategoryUser(m_SubCategoryList);
								}
								else
									m_SubCategoryList = mRepoDB.ReadTableCategoryUser();
							}

							// Actualizar el perfil del usuario en el backend

							CreateJson mCreateJson = new CreateJson(config.this, mRepoDB);
							// The JSON is built from m_SubCategoryList, which may be null only
							// when the table read returns null; ComService then sends it with the
							// progress bar shown on this screen.
							JSONObject json = mCreateJson.CreateJsonUpdateProfile(m_SubCategoryList);

							ComService mComService = new ComService(config.this, progressBar, mRepoDB);
							mComService.SendBackend(ComService.TypeCommand.eUpdateProfile, json, null);

							sDialog.dismiss();
						}	// public void onClick(SweetAlertDialog sDialog)
					}).show();	// setConfirmClickListener
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The staged keys are only checked after a wizard was opened; any non-empty one marks the
		// screen as changed, and bChange is never cleared here.
		if( bModify )
		{
			String str1 = settings.getString("profile1", "");
			String str2 = settings.getString("profile2", "");
			String str3 = settings.getString("profile3", "");
			String str4 = settings.getString("categorys", "");
			String str5 = settings.getString("subcategouser", "");
			int n = str1.length() + str2.length() + str3.length() + str4.length() + str5.length();

			if( n != 0 )
				bChange = true;
		}
	}

	/**
	 * Each row gets a new view inflated from fragment_config, tagged with its ConfigData id, with
	 * the title and subtitle set in the medium typeface.
	 */
	public class ConfigAdapter extends ArrayAdapter<ConfigData>
	{

		private Context mContext;
		private List<ConfigData> mConfigData;

		public ConfigAdapter(Context context, List<ConfigData> data)
		{

			// The -1 resource id is never used, because getView inflates its own layout.
			super(context, -1, data);

			mContext = context;
			mConfigData = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = mLayoutInflater.inflate(R.layout.fragment_config, parent, false);

			ConfigData mConfigData = getItem(position);
			rowView.setTag(mConfigData.getId());

			TextView mTitle = (TextView) rowView.findViewById(R.id.textTitle);
			TextView mSubTitle = (TextView) rowView.findViewById(R.id.textSubtitle);

			mTitle.setTypeface(mRobotoMedium);
			mSubTitle.setTypeface(mRobotoMedium);

			mTitle.setText(mConfigData.getTitle());
			mSubTitle.setText(mConfigData.getSubtitle());

			return rowView;
		}

		@Override
		public int getCount()
		{
			return mConfigData.size();
		}

		@Override
		public ConfigData getItem(int position)
		{
			return mConfigData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0, which is why the click handler reads the id from getItem
			// instead of the id argument.
			return 0;
		}
	}
}
