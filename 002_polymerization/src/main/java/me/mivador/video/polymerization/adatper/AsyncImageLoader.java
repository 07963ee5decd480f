/*
 * Loads list images through a disk cache of downloaded files and an in-memory cache of soft
 * references. loadDrawable answers at once when a fresh cached file exists; otherwise it queues an
 * Item and wakes the worker thread started in the constructor. The worker takes items one at a
 * time, downloads missing files into Config.IMAGE_CACHE_DIR, and posts each item to the handler.
 * The handler's handleMessage then decodes the file and calls the item's callback on the handler's
 * thread.
 */
package me.mivador.video.polymerization.adatper;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import me.mivador.video.polymerization.sys.Config;
import me.mivador.video.polymerization.sys.Util;

public class AsyncImageLoader {
    private final static String SUFFIX = ".png";
	/**
	 * Compared with millisecond differences in hasFile, 24 * 3600 * 100 gives 8,640,000 ms, so a
	 * file counts as fresh for 2.4 hours after its last modification.
	 */
	private final static long EXPIRED_TIME = 24L * 3600L * 100L;
	
	/**
	 * Holds at most 50 pending requests; put in loadDrawable blocks its caller while the queue is
	 * full.
	 */
	final BlockingQueue<Item> queue = new ArrayBlockingQueue<Item>(50);
	
    /**
     * Keyed by the cache path without suffix; the garbage collector may clear entries, and the
     * file is then decoded again.
     */
    private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
    private Thread imageLoadThread;
    
    public AsyncImageLoader() {
    	imageLoadThread = new Thread() {
    		public void run() {
    			checkAndLoadImage(this);
    		}
        };
        imageLoadThread.start();
    }
    
    /**
     * Runs until imageLoadThread stops referring to this thread. Each item is posted even when the
     * download produced no file, so the callback can then receive null.
     */
    private void checkAndLoadImage(Thread thread) {
        while (imageLoadThread == thread) {
        	Item item = nextItem();
			if (item != null) {
				String filepath = getFilePath(item.imageUrl);
				if (!hasFile(filepath)) {
					Util.downLoad(Config.IMAGE_CACHE_DIR, item.imageUrl, SUFFIX,null,true);
				}
				
				Message message = handler.obtainMessage(0, item);
				handler.sendMessage(message);
			}
        }
    }
    
    /**
     * Blocks until an item is available: it polls, and if the queue is empty it waits on the
     * queue's monitor for loadDrawable's notifyAll. Interrupts are ignored and the loop retries.
     */
    private Item nextItem() {
    	for (;;) {
    		Item item = queue.poll();
    		if (item != null) {
    			return item;
    		}

    		try {
    			synchronized (queue) {
    				queue.wait();    				
    			}
   			} catch (InterruptedException e) {}
    	}
    }
    
    /**
     * A null URL is ignored and no callback fires. With a fresh cached file the callback runs
     * synchronously on the caller's thread; otherwise it runs later on the handler's thread.
     */
    public void loadDrawable(final String imageUrl, Object o, ImageCallback imageCallback) {
        if(imageUrl != null) {
            final String filepath = getFilePath(imageUrl);
            if (hasFile(filepath)) {
            	if (imageCallback != null) {
            		imageCallback.imageLoaded(loadImageFromPath(filepath), o);
            	}
            } else {
                try {
                	queue.put(new Item(imageUrl, o, imageCallback));
				} catch (InterruptedException e) {}
				
				synchronized(queue) {
					queue.notifyAll();
				}
            }
        }
    }

    /**
     * Returns the MD5 of the URL under the cache directory, without SUFFIX; callers add the suffix
     * when touching the file.
     */
    private String getFilePath(final String imageUrl) {
    	String filename = Util.md5(imageUrl);
        return Config.IMAGE_CACHE_DIR + filename;
		
    }    
    
	protected boolean hasFile(final String filepath) {
		File file = new File(filepath + SUFFIX);
		
		long nowTime = System.currentTimeMillis();
		long lastTime = file.lastModified();
		
		return file.exists() && ((nowTime - lastTime) < EXPIRED_TIME);
	}
    
	/**
	 * Expects a BitmapDrawable, whose bitmap is written as JPEG at quality 100; on a write failure
	 * the file is scheduled for deletion at VM exit.
	 */
	protected void storeDrawableToFile(Drawable drawable, final String filepath) {
		if (drawable != null) {
        	BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        	Bitmap bitmap = bitmapDrawable.getBitmap(); 
        	
            File f = new File(filepath + SUFFIX);
        
        	try {
	        	  if (f.exists()) f.delete();
	              f.createNewFile();
	        	  FileOutputStream fOut = new FileOutputStream(f);
	              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
	              fOut.flush();
	              fOut.close();
	        } catch (FileNotFoundException e) {
	              f.deleteOnExit();        	  
	        } catch (IOException e) {
	              f.deleteOnExit();
	        }
        }
	}
	
    protected Drawable loadImageFromPath(final String filepath) {
    	Drawable drawable;
        if (imageCache.containsKey(filepath) && imageCache.get(filepath).get() != null) {
            drawable = imageCache.get(filepath).get();
        } else {
        	// Accepts paths with or without SUFFIX, appending it only when it is not found past
        	// position 0.
        	String path = filepath.indexOf(SUFFIX) > 0 ? filepath : filepath + SUFFIX;
            drawable = Drawable.createFromPath(path);
            // A failed decode stores a null reference, so the next request for this path reads the
            // file again.
            imageCache.put(filepath, new SoftReference<Drawable>(drawable));
        }
        
        return drawable;
	}

    /**
     * Created in a field initializer without a Looper, so it binds to the thread that constructs
     * the loader and exists before the constructor starts the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        	Item item = (Item) message.obj;
        	if (item.callback != null) {
        		item.callback.imageLoaded(loadImageFromPath(getFilePath(item.imageUrl)), item.o);	
        	}
        }
    };

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, Object o);
    }
    
    class Item {
    	String imageUrl;
    	Object o;
    	ImageCallback callback;
    	
    	public Item(String imageUrl, Object o, ImageCallback callback) {
    		this.imageUrl = imageUrl;
    		this.o = o;
    		this.callback = callback;
    	}
    }
}
