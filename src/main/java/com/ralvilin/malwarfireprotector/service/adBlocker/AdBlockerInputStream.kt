package com.ralvilin.malwarfireprotector.service.adBlocker

import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd

import com.ralvilin.malwarfireprotector.service.adBlocker.constants.enums.AdBlockInterrupt

import java.io.FileDescriptor
import java.io.FileInputStream

class AdBlockerInputStream(fileDescriptor: FileDescriptor) : FileInputStream(fileDescriptor) {
	
	private var interruptFileDescriptor: FileDescriptor?
	private var blockFileDescriptor: FileDescriptor
	
	init {
		val descriptors = Os.pipe()
		interruptFileDescriptor = descriptors[0]
		blockFileDescriptor = descriptors[1]
	}
	
	/**
	 * Блокировка чтения данных из файлового дескриптора
	 * Блокировкой является маленький трюк,
	 * суть которого заключается в том, что мы одновременно ожидаем либо
	 * новых данных в файле связанном с VPN, либо запроса на прерывание.
	 */
	private fun blockReading(): AdBlockInterrupt {
		
		val blockFd = StructPollfd()
		blockFd.fd = fd
		blockFd.events = OsConstants.POLLIN.toShort()
		
		val interruptFd = StructPollfd()
		interruptFd.fd = blockFileDescriptor
		interruptFd.events = (OsConstants.POLLHUP or OsConstants.POLLERR).toShort()
		
		val fds = arrayOf(blockFd, interruptFd)
		// -1 means no timeout: this waits until VPN data arrives or the pipe's read end is closed.
		Os.poll(fds, -1)
		
		// An interrupt wins even when VPN data is ready at the same moment.
		return if (fds[1].revents.toInt() != 0)
			AdBlockInterrupt.INTERRUPT
		else
			AdBlockInterrupt.OK
	}

	override fun read(buffer: ByteArray): Int {
		if (blockReading() == AdBlockInterrupt.INTERRUPT) {
			throw Exception()
		}
		
		return super.read(buffer)
	}
	
	@Synchronized
	fun interruptInputStream() {
		// Set to null after the first close, so later calls do nothing.
		interruptFileDescriptor?.let {
			Os.close(it)
			interruptFileDescriptor = null
		}
	}

	/** Closes both ends of the interrupt pipe; the VPN interface closes its own descriptor. */
	override fun close() {
		interruptInputStream()
		Os.close(blockFileDescriptor)
		super.close()
	}
	
}
