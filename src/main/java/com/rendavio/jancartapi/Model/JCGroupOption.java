/*
 * Holds the price variants of a grouped product item and picks which one a customer pays.
 * getBetterPriceNameCode reads the customer's groupId and compares the special, member and VIP
 * prices, where 0 means no price is set. It returns a code, not a price.
 */
package com.rendavio.jancartapi.Model;

public class JCGroupOption {
    public int productId;
    public String name;
    public int qty;
    public boolean inStock;
    /**
     * The boxed prices default to 0.0 because the price checks unbox them for comparison with 0; a
     * null price would throw there.
     */
    public Double price = 0.0;
    public Double specialPrice = 0.0;
    public Double memberPrice = 0.0;
    public Double vipPrice = 0.0;

 /*   <item xsi:type="ns1:catalogProductEntityGroupPriceEntity">
    <productIds xsi:type="ns1:productIdEntity">
    <entityId>30</entityId>
    <product>ZERO PRMO BONUS COMBO BUNDLE WITH TOCBRERRRY</product>
    <qty>10</qty>
    <price>29.00</price>
    <special_price>0.0000</special_price>
    <member_price>29.00</member_price>
    <vip_price>29.00</vip_price>
    <in_stock>true</in_stock>
    </productIds>
    </item>

    1 = 한국
    2 = 중국
    3 = 일본
    4 = vip
    5 = 회원 (0원에 팔리는 상풍이라서 안쓰임)
    6 = 베트남*/


    public final static int group_general = 1;
    /**
     * Only these two group ids get group-specific checks. Any other group falls through to the
     * special-price test at the end.
     */
    public final static int group_vip = 4;

    /**
     * 베스트프라이스 설정 - 특가, GroupPrice, 어떤게 가장 저렴한지 계산
     * 1 = 특가
     * 2 = GroupPrice
     * 3 = VipPrice
     **/
    public static int getBetterPriceNameCode(JCGroupOption groupitem, JCCustomer customer) {
        // Returns 1 for the special price, 2 for the member price, 3 for the VIP price, and 0 when
        // none applies. For a VIP customer, vip 20 and special 25 give 3, while vip 30 and special
        // 25 give 1. When a non-zero price equals the special price, neither branch returns and
        // the next check runs.
        int lowestprice = 0;
        if (groupitem != null) {
            //입장 베스트 프라이스 체크
            if (customer != null) {


                // VIP customers are checked against the VIP price first, then the member price,
                // then the special price alone.
                if (customer.groupId == JCGroupOption.group_vip) {
                    if (groupitem.vipPrice != 0) {
                        if (groupitem.specialPrice == 0) {
                            return 3;
                        } else if (groupitem.specialPrice != 0 && groupitem.vipPrice > groupitem.specialPrice) {
                            return 1;
                        } else if (groupitem.specialPrice != 0 && groupitem.vipPrice < groupitem.specialPrice) {
                            return 3;
                        }
                    }

                    if (groupitem.memberPrice != 0) {
                        if (groupitem.specialPrice == 0) {
                            return 2;
                        } else if (groupitem.specialPrice != 0 && groupitem.memberPrice > groupitem.specialPrice) {
                            return 1;
                        } else if (groupitem.specialPrice != 0 && groupitem.memberPrice < groupitem.specialPrice) {
                            return 2;
                        }
                    }
                    if (groupitem.specialPrice != 0) {
                        return 1;
                    }
                }

                // General customers can get only code 1 or 2, never 3.
                if (customer.groupId == JCGroupOption.group_general) {
                    if (groupitem.memberPrice != 0) {
                        if (groupitem.specialPrice == 0) {
                            return 2;
                        } else if (groupitem.specialPrice != 0 && groupitem.memberPrice > groupitem.specialPrice) {
                            return 1;
                        } else if (groupitem.specialPrice != 0 && groupitem.memberPrice < groupitem.specialPrice) {
                            return 2;
                        }
                    }

                    if (groupitem.specialPrice != 0) {
                        return 1;
                    }
                }
            }

            // Reached with no customer, with another group, or when no earlier branch returned:
            // gives 1 if a special price exists, else 0.
            if (groupitem.specialPrice != 0) {
                lowestprice = 1;
            }
        }
        return lowestprice;
    }
}
