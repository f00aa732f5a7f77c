package com.dordavan.sdk;

import java.io.Serializable;

/*广告类型
 * @ClassName AdType
 */
public interface AdType extends Serializable {

    /*
     * @Description 功能描述: 获取广告类型
     */
    public int getType();

    /*
     * @Description 功能描述：设置广告类型
     */
    public void setType(int mType);

}
