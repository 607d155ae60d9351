// Stands in for RxPermissions (com.tbruyelle.rxpermissions), a runtime-permission helper that no
// registry serves. Written from the app's calls: getInstance(Activity).request(String...) gives an
// rx.Observable<Boolean> that emits whether all the permissions are granted, after asking the
// platform for the missing ones through a fragment without a view.
package com.tbruyelle.rxpermissions;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import rx.Observable;
import rx.subjects.AsyncSubject;

public class RxPermissions {

	private final FragmentActivity activity;

	private RxPermissions(FragmentActivity activity) {
		this.activity = activity;
	}

	public static RxPermissions getInstance(Activity activity) {
		return new RxPermissions((FragmentActivity) activity);
	}

	public Observable<Boolean> request(String... permissions) {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return Observable.just(true);
		}
		RequestFragment fragment = new RequestFragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "RxPermissions").commitNowAllowingStateLoss();
		fragment.requestPermissions(missing.toArray(new String[missing.size()]), 1);
		return fragment.result;
	}

	public static class RequestFragment extends Fragment {

		final AsyncSubject<Boolean> result = AsyncSubject.create();

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			boolean granted = grantResults.length > 0;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			result.onNext(granted);
			result.onCompleted();
		}
	}
}
