/*
 * Category node that holds its child categories and the expand and clone flags; clone makes a copy
 * marked with isClone.
 */
package com.rendavio.jancartapi.Model;

import java.util.ArrayList;

public class JCCategory {
    public int categoryId;
    public int parentId;
    public String name;
    public int position;
    public int level;
    public int productCount;
    public String imageUrl;
    public boolean is_active;
    public boolean include_in_menu;
    public ArrayList<JCCategory> childrenCategories;
    public boolean isExpand = false;
    public boolean isClone = false;

    /**
     * Copies into a new node and sets isClone to true. childrenCategories becomes a new list that
     * holds the same child objects. is_active and include_in_menu are not copied and stay false. A
     * null name, imageUrl or childrenCategories in the source throws.
     */
    public static JCCategory clone(JCCategory category) {
        JCCategory newCategory = new JCCategory();

        newCategory.categoryId = category.categoryId;
        newCategory.parentId = category.parentId;
        newCategory.name = new String(category.name);
        newCategory.position = category.position;
        newCategory.level = category.level;
        newCategory.productCount = category.productCount;
        newCategory.imageUrl = new String(category.imageUrl);
        newCategory.childrenCategories = new ArrayList<JCCategory>(category.childrenCategories);
        newCategory.isExpand = category.isExpand;
        newCategory.isClone = true;

        return newCategory;
    }
}
