package com.syvitec.xfwsfw.browser;

/**
 * 泛型接口
 *
 * @param <R> 成功数据类
 * @param <E> 失败数据类
 */
public interface IResult<R, E> {

    /**
     * 动作成功
     *
     * @param result 结果
     */
    void onSuccess(final R result);

    /**
     * 动作失败
     *
     * @param error 错误
     */
    void onError(final E error);
}
