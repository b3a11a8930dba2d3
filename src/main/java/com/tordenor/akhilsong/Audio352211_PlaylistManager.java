package com.tordenor.akhilsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Carga listas de reproducci&oacute;n.
 */
public class Audio352211_PlaylistManager extends IntentService {
	/** Lista de reproducci&oacute;n actualmente cargada */
	private static Playlist currentPlaylist=null;
	/**
	 * Obtiene la lista de reproducci&oacute;n actualmente cargada por Audio352211_PlaylistManager.
	 * 
	 * @return Lista de reproducci&oacute;n actualmente cargada por Audio352211_PlaylistManager.
	 */
	/* default */ static Playlist getPlaylist() {
		// Static, so every instance shares the list, and it outlives a destroyed service while the
		// process lives.
		return currentPlaylist;
	}
	
	/**
	 * Establece la lista de reproducci&oacute;n actualmente cargada por Audio352211_PlaylistManager.
	 * 
	 * @param playlist Lista de reproducci&oacute;n actualmente cargada por Audio352211_PlaylistManager.
	 */
	/* default */ static void setPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	
	/**
	 * Estado en el que se encuentra la lista de reproducci&oacute;n.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Cargador de la lista de reproducci&oacute;n.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	/**
	 * Encapsulador del proceso de expadir al lista de reproducci&oacute;n
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	
	/**
	 * Indica si la operaci&oacute;n de carga de la lista de reproducci&oacute;n ha sido
	 * cancelada.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Crea una nueva instancia del objeto.
	 */
	public Audio352211_PlaylistManager() {
		// Names the worker thread.
		super("Audio352211_PlaylistManager");
	}

	/**
	 * Carga la lista de reproducci&oacute;n del nombre especificado.
	 * 
	 * @param filename Nombre del archivo de la lista de reproducci&oacute;n
	 * @param maxAge Edad m&aacute;xima de la lista de reproducci&oacute;n para considerarla fresca.
	 * @return Lista de reproducci&oacute;n cargada.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader=new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// Taken before open, so the time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = (now - loader.timestamp);
					// A maxAge of zero or less turns off the age check. A timestamp later than now
					// gives a negative age and counts as stale. With the default of 86400000 ms
					// (24 h), a list written 90000000 ms ago is stale and is not read.
					if (maxAge>0 && (playlistAge < 0 || playlistAge > maxAge)) {
						// result stays null, so the caller broadcasts PLAYLIST_NOT_LOADED carrying
						// STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// result also stays null here, and PLAYLIST_NOT_LOADED reports the status set on
				// this path.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Obtiene el estado de almacenamiento de la lista de reproducci&oacute;n.
	 * 
	 * @param context Contexto desde el cual obtener el estado de almacenamiento.
	 * @return Estado de almacenamiento de la lista de reproducci&oacute;n.
	 */
	/* default */ static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Uses the same preference file and key as setStatus. Other components read the status
		// through this even while the service is not running.
		SharedPreferences pickerSettings = context.getSharedPreferences(
				"com.tordenor.akhilsong.Audio352211.PlaylistManager", MODE_PRIVATE);
		if (pickerSettings != null) {
			if (pickerSettings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				result =
					PlaylistStatus.valueOf(
							pickerSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
					);
			}
		}
		return result;
	}
	
	/**
	 * Guarda la lista de reproducci&oacute;n al nombre especificado.
	 * 
	 * @param playlist Lista de reproducci&oacute;n que se guardar&aacute;.
	 * @param filename Nombre bajo le cual se guardar&aacute; la lista de reproducci&oacute;n.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the writer, so a CANCEL or onDestroy during a save acts
			// on it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", 
							filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		// Reached with a null playlist, a null or empty filename, or a failed write. A null
		// filename is left out of the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Establece el estado de la lista de reproducci&oacute;n preservado en las preferencias.
	 * 
	 * @param status Nuevo estado de la lista de reproducci&oacute;n.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		SharedPreferences pickerSettings = getSharedPreferences(
				"com.tordenor.akhilsong.Audio352211.PlaylistManager", MODE_PRIVATE);
		if (pickerSettings != null) {
			SharedPreferences.Editor editor = pickerSettings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStoredStatus sees the new value once this
				// returns. The value outlives the process, so a status such as LOADING stays
				// stored after the process ends.
				editor.commit();
			}
		}
	}

	/**
	 * Difunde un error como resultado de una acci&oacute;n de manejo de lista de reproducci&oacute;n.
	 * 
	 * @param path Ruta del archivo donde ocurri&oacute; el error.
	 * @param playlistId Identificador de la lista de reproducci&oacute;n al que se intent&oacute;
	 *  expandir al ocurrir el error.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before broadcasting.
		broadcastIntent.putExtra(
				"com.tordenor.akhilsong.PlaylistManager.extra.STATUS", 
				status.name());
		// Receivers must allow FILENAME and PLAYLIST_ID to be absent.
		if (path!=null) {
			broadcastIntent.putExtra(
					"com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", 
					path);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(
					"com.tordenor.akhilsong.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Indica si una lista de reproducci&oacute;n est&aacute; siendo expandida.
	 * 
	 * @param context Contexto desde el cual se verifica el estado de la lista de reproducci&oacute;n.
	 * @return Un valor que indica si la lista de reproducci&oacute;n est&aacute; siendo expandida.
	 */
	/* default */ static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indica si una lista de reproducci&oacute;n est&aacute; siendo cargada o expandida.
	 * 
	 * @param context Contexto desde el cual se verifica el estado de la lista de reproducci&oacute;n.
	 * 
	 * @return Un valor que indica si la lista de reproducci&oacute;n est&aacute; siendo cargada o expandida.
	 */
	/* default */ static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStoredStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indica si una lista de reproducci&oacute;n est&aacute; siendo expandida o guardada.
	 * 
	 * @param context Contexto desde el cual se verifica el estado de la lista de reproducci&oacute;n.
	 * 
	 * @return Un valor que indica si la lista de reproducci&oacute;n est&aacute; siendo expandida o guardada.
	 */
	/* default */ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStoredStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
         super.onCreate();
    }
	
	@Override
    public void onDestroy() {
		// The loader is left alone while status is SAVING, so a write in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader!=null && (loader.isStarted() || loader.isRunning())) {
			loader.state=Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if ("com.tordenor.akhilsong.Audio352211.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.tordenor.akhilsong.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				final long maxage = intent.getLongExtra(
						"com.tordenor.akhilsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000);
				if (filename!=null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxage);
					// Also checks the loader, since CANCEL can mark it after open has returned.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getPlaylist get the
							// new list.
							currentPlaylist=loadedPlaylist;
							broadcastIntent.putExtra(
									"com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.tordenor.akhilsong.PlaylistManager.extra.STATUS", 
								status.name());
						broadcastIntent.putExtra(
								"com.tordenor.akhilsong.PlaylistManager.extra.FILENAME", 
								filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.tordenor.akhilsong.Audio352211.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last LOAD or setPlaylist left. With no list, this ends in
				// ERROR_EXPANDING with no PLAYLIST_ID.
				Playlist loadedPlaylist = currentPlaylist;
				String playlistId = null;
				if (loadedPlaylist!=null) {
					playlistId = loadedPlaylist.id;
					// A missing extra leaves id 0, which names no resource, so getStringArray
					// throws Resources.NotFoundException.
					int playlistFilesId = intent.getIntExtra(
							"com.tordenor.akhilsong.PlaylistManager.extra.FILES_RES_ID",
							0);
					int playlistTitlesId = intent.getIntExtra(
							"com.tordenor.akhilsong.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int playlistDescriptionsId = intent.getIntExtra(
							"com.tordenor.akhilsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int playlistTrackTypesId = intent.getIntExtra(
							"com.tordenor.akhilsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					// Here FILENAME is only the save target. Saving happens only when it is
					// non-empty and SAVE_AFTER_EXPANDING is true.
					String saveFilename = intent.getStringExtra(
							"com.tordenor.akhilsong.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpand = saveFilename != null && !("".equals(saveFilename)) &&
							intent.getBooleanExtra(
									"com.tordenor.akhilsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false
							);
					Playlist expandedPlaylist = null;
					// Checked before building, so a CANCEL already received skips the resource
					// reads.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist!=null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(
										loadedPlaylist.id, 
										loadedPlaylist.title);
								if (expander!=null) {
									String[] files = resources.getStringArray(playlistFilesId);
									String[] titles = resources.getStringArray(playlistTitlesId);
									String[] descriptions = resources.getStringArray(playlistDescriptionsId);
									String[] trackTypes = resources.getStringArray(playlistTrackTypesId);
									// Metadata is copied from the loaded list; id and title go
									// through the builder constructor.
									expander.author=loadedPlaylist.author;
									expander.version=loadedPlaylist.version;
									expander.description=loadedPlaylist.description;
									expander.date=loadedPlaylist.date;
									expandedPlaylist = expander.
										addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after build, since CANCEL can stop the builder while tracks are
					// being added.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.tordenor.akhilsong.Audio352211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=expandedPlaylist;
							broadcastIntent.putExtra(
									"com.tordenor.akhilsong.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpand) {
							// Runs after EXPANDED is broadcast, so the status then moves on to
							// SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.tordenor.akhilsong.Audio352211.PlaylistManager.action.SAVE".equals(action)) {
				// Set here as well, because savePlaylist only sets SAVING once its arguments pass
				// the check.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(
								"com.tordenor.akhilsong.PlaylistManager.extra.FILENAME"));
			} else if ("com.tordenor.akhilsong.Audio352211.PlaylistManager.action.CANCEL".equals(action)) {
				// La cancelaci&oacute;n se atiende en onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so CANCEL takes effect while a LOAD or
		// EXPAND is still running on the worker thread. If it waited in the queue, it would only
		// arrive after that work had ended.
		if (intent!=null && "com.tordenor.akhilsong.Audio352211.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Once set, this flag is never cleared, so any later LOAD or EXPAND handled by this
			// instance reports cancellation.
			cancelled=true;
			if (loader!=null) {
				loader.state=Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}
			// Stopping ends the service, so intents still waiting in its queue are not handled.
			stopSelf();
		}
		// CANCEL is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
