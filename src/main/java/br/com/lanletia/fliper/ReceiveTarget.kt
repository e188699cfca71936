package br.com.lanletia.fliper

/** Destino de uma transferência recebida: o armazenamento e se ele é USB. */
class ReceiveTarget(val storage: GameStorage, val usb: Boolean)
