/*
 * Plain mutable holder for one shop listing: name and description text, the price, stock and level
 * integers, and its MobType detail.
 */
package app.clan;

import app.game.MobType;

public class ShopItem {

    public ShopItem(String name, String description, int price, int stock, int level, MobType detail) {
        this.name = name;
        this.description = description;
        this.price = price;
        this.stock = stock;
        this.level = level;
        this.detail = detail;
    }
    public String name;
    public String description;
    public int price;
    public int stock;
    public int level;

    public MobType detail;
}
