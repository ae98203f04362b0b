package w1;

/**
 * Receives the result of a runtime permission request.
 */
public interface PermissionCallback {
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
