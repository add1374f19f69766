/*
 * Declares the terminal operations this service exposes: device lookup, registration, update and
 * deletion, command invocation, service and event data queries, subscription create, check, list
 * and delete, login, and storage of test messages. Paged queries take a PageInfo alongside their
 * filters. Some device-level calls take the device id as a String and others take it as a Long.
 * The subscribe calls take the same APISubscribDto that the HandleSubscribe implementations turn
 * into saved APISubscriber records, and each returns a Long.
 */
package com.ai.bss.terminal.northinterface.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.northinterface.dto.DeviceCommandDto;
import com.ai.bss.terminal.northinterface.dto.LoginDto;
import com.ai.bss.terminal.northinterface.dto.UspaInfoDto;
import com.ai.bss.terminal.northinterface.model.SubscriberMessageTest;
import com.ai.bss.terminal.northinterface.model.request.APISubscribDto;
import com.ai.bss.terminal.northinterface.model.request.DeviceReqDto;
import com.ai.bss.terminal.northinterface.model.request.QuerySubscribeDto;
import com.ai.bss.terminal.northinterface.model.response.DeviceDto;
import com.ai.bss.terminal.northinterface.model.response.DeviceStatusDto;
import com.ai.bss.terminal.northinterface.model.response.QueryDeviceDetailRespDto;
import com.ai.bss.terminal.northinterface.model.response.QueryDevicePropertyStatusRespDto;
import com.ai.bss.terminal.northinterface.model.response.QueryDeviceServiceDataRespDto;
import com.ai.bss.terminal.northinterface.model.response.QuerySubscribeRespDto;

import java.util.List;

public interface TerminalNorthInterfaceService {
    /**
     * Takes a productId alongside the device id, while findDevicePropertyValue returns the same
     * type from the device id alone.
     */
    QueryDevicePropertyStatusRespDto findDeviceProperty(String deviceId, String productId);

    QueryDevicePropertyStatusRespDto findDevicePropertyValue(String deviceId);

    List<Terminal> findDevice(DeviceReqDto deviceReqDto, PageInfo pageInfo);

    void updateInvokeThingService(DeviceCommandDto deviceCommandDto);

    /**
     * The device id is a Long here, while findDeviceBussinessInfo takes it as a String. Start and
     * end times are passed as strings whose format this interface does not fix.
     */
    List<QueryDeviceServiceDataRespDto> findDeviceServiceData(String customerId, Long deviceId,String startTime, String endTime, PageInfo pageInfo);

    List<QueryDeviceServiceDataRespDto> findDeviceBussinessInfo(String deviceId ,String startTime, String endTime, PageInfo pageInfo);

    /**
     * Overloaded below with a form that takes only the device id and no imei.
     */
    QueryDeviceDetailRespDto findDeviceDetail(String deviceId,String imei);

    void deleteDevice(String deviceId);

    /**
     * 订阅实时设备数据上报
     * @return
     */
    Long subscribeRealTimeDeviceData(APISubscribDto subscribeDto);

    /**
     * 订阅实时设备状态变化
     * @return
     */
    Long subscribeRealTimeDeviceState(APISubscribDto subscribeDto);

    /**
     * 注册设备
     * @return
     */
    DeviceDto registerDevice(DeviceDto deviceDto);

    /**
     * 动态注册设备
     * @return
     */
    DeviceDto dynamicRegistrationDevice(DeviceDto deviceDto);

    /**
     * 根据productId 查询设备列表
     * @return
     */
    List<DeviceDto> findDevicesByProductId(String productId, PageInfo pageInfo);

    /**
     * 查询设备上报事件信息
     * @return
     */
    List<QueryDeviceServiceDataRespDto> findEventDataByDevice(String eventTopic, String deviceId, String startDate, String endDate, PageInfo pageInfo);

    /**
     * 批量查询设备状态
     * @return
     */
    List<DeviceStatusDto> findStatusByDevices(String productId,String deviceIds);
    /**
     * 订阅实时设备故障
     * @return
     */
    Long subscribeRealTimeDeviceFault(APISubscribDto subscribeDto);

    /**
     * 订阅实时设备告警
     * @return
     */
    Long subscribeRealTimeDeviceAlarm(APISubscribDto subscribeDto);

    /**
     * 删除订阅
     * @param subscribeDto
     */
    void deleteSubscribe(APISubscribDto subscribeDto);
    /**
     * The save call takes raw text, while the find call returns SubscriberMessageTest objects.
     */
    void saveSubscriberMessageTest(String text);
    List<SubscriberMessageTest> findSubscriberMessageTest();

    /**
     * Has the same signature as TerminalSubscribePushService.findEventspecIdByDeviceIdAndTopic.
     */
    Long findEventspecIdByDeviceIdAndTopic(Long deviceId,String topic);

    /**
     * 校验是否已经存在订阅关系
     * @return
     */
    Boolean checkSubscribe(APISubscribDto subscribeDto, String api);

    UspaInfoDto login(LoginDto loginDto);

    /**
     * Filters come from QuerySubscribeDto and paging comes from PageInfo.
     */
    List<QuerySubscribeRespDto> findSubscribeForPage(QuerySubscribeDto querySubscribeDto, PageInfo pageInfo);

    /**
     * Unlike the subscribe calls above, this returns nothing.
     */
    void addSubscribe(APISubscribDto addSubscribeDto);

    /**
     * All device ids arrive in one String, and this interface does not fix the separator.
     * findStatusByDevices takes its ids the same way.
     */
    void deleteBatchDevices(String deviceIds);

    List<TerminalDto> findTerminalList(TerminalDto terminalDto, PageInfo pageInfo);

    TerminalDataPoint findTerminalDataPoint(TerminalDataPoint terminalDataPoint);

    /**
     * This overload of findDeviceDetail takes only the device id.
     */
    QueryDeviceDetailRespDto findDeviceDetail(String deviceId);

    DeviceDto updateDevice(DeviceDto deviceDto);

    /**
     * Takes the device id as a Long.
     */
    Long getSpecIdByDevice(Long deviceId);
}
