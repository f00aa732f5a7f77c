package app.download.request;

import java.io.Serializable;

/**
 * 请求额外参数接口
 *
 * 该接口用于标记和持有与下载请求相关的额外数据。它继承了 Serializable 接口，
 * 意味着实现此接口的类的对象可以被序列化。
 */
public interface RequestExtra extends Serializable {
}
