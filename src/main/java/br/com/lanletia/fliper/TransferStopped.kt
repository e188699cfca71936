package br.com.lanletia.fliper

private class TransferStopped : RuntimeException()
