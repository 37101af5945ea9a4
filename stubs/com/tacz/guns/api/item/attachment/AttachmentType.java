// Stand-in for TaCZ's attachment slots of a gun (AttachmentType): the slots an attachment can be fitted to.
package com.tacz.guns.api.item.attachment;

public enum AttachmentType {
    SCOPE, MUZZLE, STOCK, GRIP, EXTENDED_MAG, LASER
}
