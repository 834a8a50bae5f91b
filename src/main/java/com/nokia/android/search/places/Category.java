/*
 * Describes a category with an icon, id and name, plus subcategories of the same type, which form
 * a tree.
 */
package com.nokia.android.search.places;

import java.util.List;

public interface Category {
    public Icon getIcon();
    public String getId();
    public String getName();
    public List<Category> getSubCategories();
}
