/*
 * Collects picker items, each with an icon, a label and a caller-chosen id, and builds an
 * ArrayAdapter that shows each one as a cell with an image and text. addItem returns the item's
 * index, which is also its adapter position, so getItemId(position) maps a picked row back to its
 * id. The adapter works on an array copied when it is built, so items added afterwards do not show
 * in it.
 */
package com.a4.multiclip.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.R;

import java.util.ArrayList;
import java.util.List;

public class ItemPickerAdapterBuilder<T> {
        private Context context;
        private List<Item> itemList = new ArrayList<Item>();
        
        /**
         * toString returns the label because ArrayAdapter's default view fills the R.id.text view
         * from toString.
         */
        private class Item {
            public final T itemId;
            public final int drawableId;
            public final String text;
            
            Item(T itemId, int drawableId, String text) {
                this.itemId = itemId;
                this.drawableId = drawableId;
                this.text = text;
            }

            @Override
            public String toString() {
                return text;
            }
        }
        
        public ItemPickerAdapterBuilder(Context ctx) {
            context = ctx;
        }
        
        public int size() {
            return itemList.size();
        }
        
        /**
         * The label is resolved from the string resource through the builder's context.
         */
        public int addItem(int drawableId, int textId, T itemId) {
            return addItem(drawableId, context.getString(textId), itemId);
        }
        public int addItem(int drawableId, String text, T itemId) {
            itemList.add(new Item(itemId, drawableId, text));
            // For example, the third item added returns 2, which is its row in the built adapter.
            return itemList.size() - 1;
        }
        
        public T getItemId(int index) {
            // An index outside 0 to size()-1 throws IndexOutOfBoundsException.
            return itemList.get(index).itemId;
        }
        
        public ArrayAdapter<?> buildAdapter() {
            return buildAdapter(context);
        }
        
        public ArrayAdapter<?> buildAdapter(Context ctx) {
            // A snapshot of the list at this moment, shared by the adapter and getView.
            final Object[] items = itemList.toArray(new Object[0]);
            ArrayAdapter<Object> adapter =
                    new ArrayAdapter<Object>(context, R.layout.element_item_picker_cell, R.id.text, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ItemPickerAdapterBuilder<T>.Item item = (Item)items[position];
                    // super binds the label into R.id.text through toString; only the icon is set
                    // here.
                    View v = super.getView(position, convertView, parent);
                    ImageView iv = (ImageView)v.findViewById(R.id.imageView);
                    iv.setImageResource(item.drawableId);
                    return v;
                }
            };
            return adapter;
        }
    }
