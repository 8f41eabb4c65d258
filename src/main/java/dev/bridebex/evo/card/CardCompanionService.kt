/*
 * Calls appeared on service creation and from both device-appeared callbacks. Each call
 * initializes CardController, then arms it through ensureArmed only if it is enabled.
 */
package dev.bridebex.evo.card

import android.companion.AssociationInfo
import android.companion.CompanionDeviceService

/**
 * CDM 唤醒入口:已关联设备出现时由系统回调,服务创建时也会触发一次。
 */
class CardCompanionService : CompanionDeviceService() {
    override fun onDeviceAppeared(associationInfo: AssociationInfo) {
        appeared()
    }

    @Deprecated("安卓 12 走这一个")
    override fun onDeviceAppeared(address: String) {
        appeared()
    }

    override fun onCreate() {
        super.onCreate()
        appeared()
    }

    /** 初始化 [CardController],已启用时确保处于布防状态。 */
    private fun appeared() {
        CardController.init(this)
        if (!CardController.enabled) return // 未启用则不布防
        CardController.ensureArmed()
    }
}
