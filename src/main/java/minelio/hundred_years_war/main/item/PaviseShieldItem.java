/*
 * The pavise: a tall shield that blocks like any shield when raised and that shield crossbowmen
 * carry and plant in front of them (PavisePlacement turns it into a PaviseEntity). The "blocking"
 * and "deployed" looks are item properties registered on the client.
 */
package minelio.hundred_years_war.main.item;

public class PaviseShieldItem extends HywShieldItem {
    public PaviseShieldItem(Properties properties) {
        super(properties);
    }
}
