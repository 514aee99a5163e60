// Stand-in for RxPermissions' headless fragment: sends requestPermissions and hands onRequestPermissionsResult back to the waiting request.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class RxPermissionsFragment extends Fragment {
    interface Result {
        void onResult(boolean allGranted);
    }

    private final SparseArray<Result> pending = new SparseArray<>();
    private int nextRequestCode = 1;

    void request(String[] permissions, Result result) {
        // FragmentActivity only passes the lower 16 bits of a fragment's request code.
        int requestCode = nextRequestCode;
        nextRequestCode = nextRequestCode % 0xFFFF + 1;
        pending.put(requestCode, result);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Result result = pending.get(requestCode);
        if (result == null) return;
        pending.remove(requestCode);
        // An interrupted request comes back with no results: treated as refused.
        boolean all = grantResults.length > 0;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) all = false;
        }
        result.onResult(all);
    }
}
