/* Stand-in for the maker's native VNC Automotive Network Advertiser SDK,
 * which can't be had: a small working advertiser with a plain C API, written
 * from its Java callers (see shared/native-contract.md). No JNI here. */
#ifndef VNCNETWORKADVERTISERSDK_H
#define VNCNETWORKADVERTISERSDK_H

#define VNA_VERSION_MAJOR 1
#define VNA_VERSION_MINOR 2
#define VNA_VERSION_PATCH 3
#define VNA_VERSION_BUILD 4

/* Error codes, as VNCNetworkAdvertiserException numbers them. */
enum {
	VNA_INVALID_PARAMETER = 1, VNA_ILLEGAL_WHILE_RUNNING = 2, VNA_RESOURCE_IN_USE = 4,
	VNA_PORT_IN_USE = 6, VNA_STOPPED = 8, VNA_NO_DEVICE_DETAILS = 9, VNA_NO_DEVICE_IDENTITY = 10,
	VNA_NO_GLOBAL_SERVER_DETAILS = 11, VNA_NO_OUTSTANDING_REQUEST = 12, VNA_FAILED = 13,
	VNA_NOT_FOUND = 14, VNA_ALREADY_EXISTS = 15, VNA_LICENSE_NOT_VALID = 18
};

/* Events, called on the advertiser thread or the caller's, with no lock held. */
typedef struct {
	void *ctx;
	void (*log)(void *ctx, const char *category, int level, const char *text);
	void (*error)(void *ctx, int code);
	void (*thread_started)(void *ctx);
	void (*listening)(void *ctx, const char *address, int port);
	void (*interface_unregistered)(void *ctx, const char *address);
	void (*command_request)(void *ctx, const char *client_identity);
} vna_callbacks;

typedef struct vna_advertiser vna_advertiser;
typedef struct vna_icon vna_icon;

int vna_init(void);
const char *vna_error_name(int code);

vna_advertiser *vna_create(const vna_callbacks *cb);
void vna_destroy(vna_advertiser *a);
int vna_add_license(vna_advertiser *a, const char *license);
int vna_set_parameter(vna_advertiser *a, const char *name, const char *value);
const char *vna_get_parameter(vna_advertiser *a, const char *name);
int vna_is_running(vna_advertiser *a);
int vna_register_interface(vna_advertiser *a, const char *name, int port);
void vna_unregister_interface(vna_advertiser *a, const char *name);
vna_icon *vna_icon_create(vna_advertiser *a, const char *mime, int width, int height, int depth,
		const void *data, int length);
int vna_icon_release(vna_advertiser *a, vna_icon *icon);
/* friendlyName, manufacturer, modelName, modelDescription, modelNumber, UDN, productCode */
int vna_set_device_details(vna_advertiser *a, const char *const details[7]);
/* deviceId, imei, wifiMac, platform, platformRelease */
int vna_set_device_identity(vna_advertiser *a, const char *const identity[5]);
/* name, version, manufacturer */
int vna_set_global_server_details(vna_advertiser *a, const char *const server[3],
		vna_icon *const *icons, int count);
int vna_start(vna_advertiser *a);
void vna_stop(vna_advertiser *a);
int vna_command_result(vna_advertiser *a, const char *error, const char *result);

#endif
