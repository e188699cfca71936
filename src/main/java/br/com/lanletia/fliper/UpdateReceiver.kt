/*
 * Handles two broadcasts. After this app's package is replaced, it deletes leftover downloaded
 * APKs through ApkDownloader.cleanup using the current version code. For the STATUS action, the
 * PackageInstaller status extra chooses the response: pending user action starts the confirmation
 * screen, success and abort are only logged, and any other status is logged and reported to the
 * player in a long toast.
 */
package br.com.lanletia.fliper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast

class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // The value returned by cleanup is logged as the count of APKs removed.
                val swept = ApkDownloader(AppUpdater.dir(c)).cleanup(AppUpdater.versionCode(c))
                Log.i(AppUpdater.TAG, "app atualizado para ${AppUpdater.versionCode(c)}; $swept APKs apagados")
            }
            STATUS -> {
                // A missing status extra becomes Int.MIN_VALUE, which falls through to the else
                // branch and is described as a generic installer error.
                val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
                when (status) {
                    // O sistema pede a confirmação do jogador; a tela vem em EXTRA_INTENT.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // Without an EXTRA_INTENT, nothing happens.
                        val gate = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (gate != null) {
                            val target = gate.resolveActivity(c.packageManager)
                            // The screen is not started when no activity resolves or when it
                            // resolves to this app's own package, and that case is only logged.
                            if (target == null || target.packageName == c.packageName) {
                                Log.w(AppUpdater.TAG, "confirmação ignorada: destino inesperado $target")
                            } else {
                                // Clears the URI grant flags so that starting this intent passes
                                // no URI permissions to the activity it opens.
                                gate.removeFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                                )
                                try {
                                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's
                                    // context is not an activity. A launch failure is only logged.
                                    c.startActivity(gate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                } catch (e: Exception) {
                                    Log.w(AppUpdater.TAG, "confirmação não abriu: ${e.message}")
                                }
                            }
                        }
                    }
                    PackageInstaller.STATUS_SUCCESS -> Log.i(AppUpdater.TAG, "instalação concluída")
                    PackageInstaller.STATUS_FAILURE_ABORTED ->
                        Log.i(AppUpdater.TAG, "instalação cancelada pelo jogador")
                    else -> {
                        val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        Log.w(AppUpdater.TAG, "instalação falhou: status $status $msg")
                        toast(c, "Atualização não instalada: ${describe(status)}. Nada foi apagado.")
                    }
                }
            }
        }
    }

    /**
     * Only the conflict, storage and incompatibility codes get specific text, and every other
     * status maps to the generic message.
     */
    private fun describe(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_CONFLICT ->
            "o app instalado foi assinado com outra chave (veja docs/ATUALIZACAO.md: migração)"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "falta espaço no Fire TV"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "versão incompatível com este aparelho"
        else -> "erro do instalador"
    }

    private fun toast(c: Context, msg: String) =
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show()

    companion object {
        const val STATUS = "br.com.lanletia.fliper.ATUALIZACAO_STATUS"
    }
}
