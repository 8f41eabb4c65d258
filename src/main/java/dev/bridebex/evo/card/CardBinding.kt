package dev.bridebex.evo.card

/** 随身卡的一条绑定记录。 */
class CardBinding(val cardId: ByteArray, val bindingId: ByteArray, val bindSecret: ByteArray, val ownerUserId: String, val libraryId: String)
