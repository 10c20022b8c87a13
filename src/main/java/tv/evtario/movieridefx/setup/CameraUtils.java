/*
 * Static helpers that choose camera settings by scanning the lists a Camera or CamcorderProfile
 * reports, each with a fallback pass when no entry matches exactly. Shape is compared as width
 * over height within ASPECT_TOLERANCE. Ties keep the earlier entry, because every comparison is
 * strict.
 */
package tv.evtario.movieridefx.setup;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Picks recording profiles, sizes and frame rates from what a camera reports.
 */
public class CameraUtils {

	/**
	 * Highest first, so the first profile whose frame height matches is the one returned.
	 */
	private static final int[] QUALITIES = { CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
			CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_QVGA,
			CamcorderProfile.QUALITY_QCIF };

	/**
	 * Largest allowed gap between width/height ratios: for 1280x720 (1.778), 1024x600 (1.707)
	 * passes and 4:3 (1.333) does not.
	 */
	private static final double ASPECT_TOLERANCE = 0.1;

	/**
	 * The camcorder quality whose frames are exactly this high on this camera, or -1 when none
	 * fits.
	 */
	public static int getCamcorderProfile(int cameraId, int height) {
		for (int quality : QUALITIES) {
			try {
				// A RuntimeException from either call skips only this quality.
				if (CamcorderProfile.hasProfile(cameraId, quality)) {
					CamcorderProfile profile = CamcorderProfile.get(cameraId, quality);
					if (profile != null && profile.videoFrameHeight == height) {
						// Returns the CamcorderProfile quality constant, not the profile; for
						// height 720 that is QUALITY_720P when its profile is 720 high.
						return quality;
					}
				}
			} catch (RuntimeException e) {
				// this quality is not available on this camera
			}
		}
		return -1;
	}

	/**
	 * The supported recording size (video sizes, else preview sizes) equal to w x h, else the one
	 * of the same shape nearest in height, else the one nearest in area.
	 */
	public static Camera.Size pickPreviewSize(Camera camera, int w, int h) {
		Camera.Parameters p = camera.getParameters();
		List<Camera.Size> sizes = p.getSupportedVideoSizes();
		if (sizes == null || sizes.isEmpty()) {
			sizes = p.getSupportedPreviewSizes();
		}
		Camera.Size best = null;
		for (Camera.Size s : sizes) {
			if (s.width == w && s.height == h) {
				return s;
			}
		}
		// Example for 1280x720 with sizes 1920x1080, 864x480 and 640x480: there is no exact match,
		// 640x480 fails the shape test, and 864x480 (ratio 1.8) beats 1920x1080 with a height gap
		// of 240 against 360.
		double ratio = (double) w / h;
		for (Camera.Size s : sizes) {
			if (Math.abs((double) s.width / s.height - ratio) <= ASPECT_TOLERANCE
					&& (best == null || Math.abs(s.height - h) < Math.abs(best.height - h))) {
				best = s;
			}
		}
		if (best == null) {
			// No size has the shape, so the nearest area wins whatever its shape; an empty list
			// leaves best null.
			for (Camera.Size s : sizes) {
				if (best == null || Math.abs(s.width * s.height - w * h) < Math.abs(best.width * best.height - w * h)) {
					best = s;
				}
			}
		}
		return best;
	}

	/**
	 * The narrowest supported preview fps range that holds fps, in frames per second ({min, max});
	 * when none holds it, the range whose lower bound is nearest.
	 */
	public static int[] findFpsRange(Camera camera, int fps) {
		List<int[]> ranges = camera.getParameters().getSupportedPreviewFpsRange();
		// Camera fps ranges are scaled by 1000, so 30 fps is matched as 30000.
		int target = fps * 1000;
		int[] best = null;
		for (int[] r : ranges) {
			int min = r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
			int max = r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
			// The narrowest containing range wins: for 30 fps, {30000,30000} beats {15000,30000}
			// and {7500,30000}.
			if (min <= target && target <= max && (best == null || max - min < best[1] - best[0])) {
				best = new int[] { min, max };
			}
		}
		if (best == null) {
			for (int[] r : ranges) {
				int min = r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
				if (best == null || Math.abs(min - target) < Math.abs(best[0] - target)) {
					best = new int[] { min, r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] };
				}
			}
		}
		// Integer division back to whole fps truncates, so {7500, 30000} comes back as {7, 30}.
		return new int[] { best[0] / 1000, best[1] / 1000 };
	}

	/**
	 * The supported preview frame rate nearest to fps.
	 */
	public static int findPreviewFrameRate(Camera camera, int fps) {
		List<Integer> rates = camera.getParameters().getSupportedPreviewFrameRates();
		// With no reported rates, the requested fps is returned unchanged. Example: 25 with [15,
		// 24, 30] gives 24.
		int best = fps;
		if (rates != null && !rates.isEmpty()) {
			best = rates.get(0);
			for (int rate : rates) {
				if (Math.abs(rate - fps) < Math.abs(best - fps)) {
					best = rate;
				}
			}
		}
		return best;
	}

	/**
	 * The size with the shape of w x h whose height is nearest to the screen's; when none has that
	 * shape, the one nearest in height.
	 */
	public static Camera.Size getOptimalPreviewSize(Context context, List<Camera.Size> sizes, int w, int h) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The display's shorter side is its landscape height, for example 1080 on a 1920x1080
		// screen.
		int targetHeight = Math.min(dm.widthPixels, dm.heightPixels);
		double targetRatio = (double) w / h;
		Camera.Size optimal = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimal = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		// minDiff changes only when optimal is set, so it is still MAX_VALUE here, and this pass
		// starts fresh and ignores shape.
		if (optimal == null) {
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimal = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimal;
	}

	public static boolean listContains(String value, List<String> list) {
		// A null list counts as not containing the value.
		return list != null && list.contains(value);
	}
}
