/*
 * Empty subclass giving the shared download service a class in this package.
 */
package app;

public class DownloadService extends com.a4.multiclip.DownloadService {

}
