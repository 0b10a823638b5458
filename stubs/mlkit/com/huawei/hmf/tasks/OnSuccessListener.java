// Stand-in for Huawei HMF tasks (cannot be had here).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
