package com.dorvatia.service;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.entity.Draw;
import com.dorvatia.entity.DrawWidgets;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.Operation;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.PageContent;
import com.dorvatia.entity.Problem;
import com.dorvatia.events.FinishProcessHandler;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioLoadingDialog;
import com.dorvatia.utils.RubioUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotebookCreation extends AsyncTask<Void, String, Void>{
	
	private interface FinishHandler{
		void onFinish();
	}
	
	DataBaseHelper helper;
	List<Notebook> notebooks;
	FinishProcessHandler handler;
	int downloadedNotebooks = 0;
	
	public NotebookCreation(List<Notebook> notebooks) {
		this.notebooks = notebooks;
		helper = RubioApplication.createDatabaseHelper();
	}
	
	public void setFinishHandler(FinishProcessHandler handler){
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		// With no notebooks the finish handler is still notified, from the background thread, so a
		// waiting caller is released.
		if(notebooks == null || notebooks.isEmpty()){
			if(handler != null){
				handler.onFinishProcess();
			}
		}else{
			for(Notebook notebook : notebooks){
				Log.i("Rubio", "downloadNotebookZip");
				this.publishProgress(RubioApplication.getContext().getString(R.string.downloading_notebook)+" "+notebook.getName());
				// A failed download is neither marked downloaded nor parsed, but still counted.
				if(downloadNotebookZip(notebook)){
					Log.i("Rubio", "inner finish downloadNotebookZip");
					// Set before createNotebookData, which copies this flag onto the parsed notebook.
					notebook.setDownloaded(true);

					this.publishProgress(RubioApplication.getContext().getString(R.string.generating_notebook)+" "+notebook.getName());
					createNotebookData(notebook);
					Log.i("Rubio", "createdNotebook");
				}
				downloadedNotebooks++;
				
				// The handler fires once, after the last notebook. With 3 notebooks it runs when
				// the counter reaches 3.
				if(downloadedNotebooks == notebooks.size()){
					Log.i("Rubio", "POST EXECUTE");
					if(handler != null){
						handler.onFinishProcess();
					}
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		RubioLoadingDialog dialog = RubioLoadingDialog.get();
		if(dialog != null){
			// Only the first value is shown. Each publishProgress call sends one message.
			dialog.setMessage(values[0]); 
		}
	}
	
	/**
	 * Guarda en un fichero .ZIP toda la información de el notebook de la API correspondiente.
	 * Una vez que se ha obtenido el zip lo descomprime en el directorio de descompresión y borra el zip.
	 * 
	 * @param notebook notebook del que se quieren obtener los datos
	 * @return true once the zip is unpacked; false on a null response or body, or on a network,
	 * server or disk error
	 */
	private boolean downloadNotebookZip(Notebook notebook){
		Response response;
		try{
			response = RestService.downloadZip(String.valueOf(notebook.getId()));
		}catch(RetrofitError e){
			e.printStackTrace();
			return false;
		}

		if(response != null && response.getBody() != null){
			try{
				File f = new File(RubioConstants.RUBIO_STORAGE_DIR);
				// The .nomedia file is created only when the storage directory itself is first
				// created.
				if(!f.exists()){
					f.mkdir();
					/**
					 * Add to .nomedia file to don't show imgs in galery
					 */
					File output = new File(f, ".nomedia");
					output.createNewFile();
				}
				 
				String zipPath = RubioConstants.RUBIO_STORAGE_DIR + notebook.getId() +".zip";

				InputStream is = response.getBody().in();
				FileOutputStream fos = null;
				try{
			        fos = new FileOutputStream(new File(zipPath));
			        byte[] buffer = new byte[32*1024];
			        int read;
			        // Uses a 32 KiB buffer. A read of 0 or -1 ends the copy.
			        while ((read = is.read(buffer)) > 0) {
			            fos.write(buffer,0,read);
			        }
				}finally{
					if(fos != null){
						fos.close();
					}
					is.close();
				}

				// The earlier unpacked files go only once the new zip is on disk.
				File oldUnzippedDir = new File(RubioConstants.RUBIO_UNZIP_DIR+"/"+notebook.getId());
				if(oldUnzippedDir.exists()){
					RubioUtils.deleteCompleteDirectory(oldUnzippedDir);
				}
				File outputZip = new File(RubioConstants.RUBIO_UNZIP_DIR);
				RubioUtils.unzip(new File(zipPath), outputZip);

				/**
				 * Add to .nomedia file to don't show imgs in galery
				 */
				File output = new File(outputZip, ".nomedia");
				output.createNewFile();

				// The zip is removed only after a successful unzip. An IOException before this
				// point leaves it on disk.
				new File(zipPath).delete();
				return true;
		    }catch(IOException e){
		       e.printStackTrace();
		    }
		}
		return false;
	}

	private void updateDownloadValueNotebook(Notebook notebook){
		try {
			notebook.setDownloaded(true);
			helper.getNotebookDao().update(notebook);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void createNotebookData(Notebook notebook){
		Log.i("Rubio", "readJsonData");
		String json = readJsonData(notebook.getId());
		if(json!=null){

			Log.i("Rubio", "Jackson.getNoteBook");
			Notebook jsonNotebook = Jackson.getNoteBook(json);
			
			if(jsonNotebook != null){
				// The delete and the insert run in one transaction, so a failed insert keeps the
				// old notebook.
				SQLiteDatabase db = helper.getWritableDatabase();
				db.beginTransaction();
				try {
					Log.i("Rubio", "deleteOldNotebook");
					// Runs before createNewNotebook so the rows removed are the ones stored earlier,
					// not the new ones.
					deleteOldNotebook(jsonNotebook);

					// Collection, downloaded flag and modified value come from the listed notebook,
					// replacing the collection deleteOldNotebook copied from the stored row.
					jsonNotebook.setCollection(notebook.getCollection());
					jsonNotebook.setDownloaded(notebook.isDownloaded());
					jsonNotebook.setModified(notebook.getModified());

					Log.i("Rubio", "createNewNotebook");
					createNewNotebook(jsonNotebook);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		}
	}
	
	private void deleteOldNotebook(Notebook notebook){

		deleteOldNotebookFromFile(notebook);

		try {
			Dao<Notebook, Long> dao = helper.getNotebookDao();
			Dao<Operation, Long> operationDao = helper.getOperationDao();
			Dao<Problem, Long> problemDao = helper.getProblemDao();
			Dao<DrawWidgets, Long> drawWidgDao = helper.getDrawWidgetsDao();
			Dao<Page, Long> daoPage = helper.getPageDao();
			Dao<PageContent, Long> daoPageContent = helper.getPageContentDao();
			Dao<Draw, Long> drawDao = helper.getDrawDao();

			Long notebookId = notebook.getId();
			Notebook notebookToDel = dao.queryForId(notebookId);
			if(notebookToDel != null){
				notebook.setCollection(notebookToDel.getCollection());
				dao.delete(notebookToDel);
				// Pages are deleted from the list read off the stored row. That in-memory list
				// still drives the child deletes below.
				daoPage.delete(notebookToDel.getPages());
				if(notebookToDel.getPages() != null){
					for(Page page: notebookToDel.getPages()){
						if(page.getElements() != null){
							for(PageContent content: page.getElements()){
								daoPageContent.delete(content);
								if(content.getProblem() != null){
									problemDao.delete(content.getProblem());
								}
								if(content.getOperation() != null){
									operationDao.delete(content.getOperation());
								}
								if(content.getDraw() != null){
									// Widgets are deleted before the draw that refers to them.
									drawWidgDao.delete(content.getDraw().getWidgets());
									drawDao.delete(content.getDraw());
								}
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void deleteOldNotebookFromFile(Notebook notebook){
	}
	
	private void createNewNotebook(final Notebook notebook) throws SQLException {
		try {
			final Dao<Notebook, Long> dao = helper.getNotebookDao();
			final Dao<Operation, Long> operationDao = helper.getOperationDao();
			final Dao<Problem, Long> problemDao = helper.getProblemDao();
			final Dao<DrawWidgets, Long> drawWidgDao = helper.getDrawWidgetsDao();
			final Dao<Page, Long> daoPage = helper.getPageDao();
			final Dao<PageContent, Long> daoPageContent = helper.getPageContentDao();
			final Dao<Draw, Long> drawDao = helper.getDrawDao();
			// All inserts and updates run as one ORMLite batch. Any exception reaches the caller,
			// whose transaction then keeps the old notebook.
			dao.callBatchTasks(new Callable<Void>() {
				
				@Override
				public Void call() throws Exception {
					/**
					 * Lo actualizo por defecto.
					 * Indico que se ha descargado el notebook.
					 */
					notebook.setDownloaded(true);
					dao.createOrUpdate(notebook);
					
					// The page list must not be null; unlike page elements it is not checked, and
					// a null fails the whole insert.
					for(Page page: notebook.getPages()){
						//crear la página apuntando al notebook
						page.setNotebook(notebook);
						daoPage.createOrUpdate(page);
						
						if(page.getElements() != null){
							for(PageContent pContent: page.getElements()){
								//crear el pageContent y apuntar a la página
								pContent.setPage(page);		
								if(pContent.getOperation() != null){
									Operation op = pContent.getOperation();
									// The operation, problem or draw takes its page content's id,
									// so each child shares its key with its PageContent. Only the
									// first non-null of the three is stored.
									op.setId(pContent.getId());
									operationDao.createOrUpdate(op);
									pContent.setOperation(op);
								}else if(pContent.getProblem() != null){
									Problem problem = pContent.getProblem();
									problem.setId(pContent.getId());

									problemDao.createOrUpdate(problem);

									pContent.setProblem(problem);
								}else if(pContent.getDraw() != null){
									Draw draw = pContent.getDraw();
									draw.setId(pContent.getId());
									DrawWidgets widgets = draw.getWidgets();
									if(widgets != null){
										// Widgets are stored before the draw, so the draw row
										// refers to a stored widgets row.
										drawWidgDao.createOrUpdate(widgets);
										draw.setWidgets(widgets);
									}
									drawDao.createOrUpdate(draw);
									pContent.setDraw(draw);
								}
								daoPageContent.createOrUpdate(pContent);
							}
						}
					}
					return null;
				}
			});
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	/**
	 * Lee el fichero 0.json del notebook descomprimido.
	 * @param notebookId id del notebook
	 * @return contenido del json, o null si no se ha podido leer
	 */
	private String readJsonData(Long notebookId){
		try{
			// With id 42 this reads RUBIO_UNZIP_DIR/42/0.json.
			File file = new File(RubioConstants.RUBIO_UNZIP_DIR+"/"+notebookId, "0.json");
			FileInputStream stream = new FileInputStream(file);
			try {
				FileChannel fc = stream.getChannel();
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				// The whole file is mapped and decoded with the platform default charset.
				return Charset.defaultCharset().decode(bb).toString();
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
