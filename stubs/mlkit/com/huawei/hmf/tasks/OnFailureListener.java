// Stand-in for Huawei HMF tasks (cannot be had here).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
